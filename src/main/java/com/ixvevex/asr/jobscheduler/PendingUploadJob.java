package com.ixvevex.asr.jobscheduler;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.ixvevex.asr.App;
import com.ixvevex.cloud.AppPreferences;
import com.ixvevex.cloud.DropboxSync;

/**
 * Job 1 of JobSchedulerService: the pending uploads of every switched-on service. schedule() asks
 * the system to run it as soon as the network allows: on an unmetered network, or on any network
 * with a pro licence or when uploads over mobile data are switched on.
 */
public class PendingUploadJob implements Runnable {
    public static final int JOB_ID = 1;
    private final Context context;

    public PendingUploadJob(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        DropboxSync.processUploads(context);
    }

    /** A pro licence always uploads over mobile data; otherwise only with the setting on. */
    public static boolean mobileDataAllowed(Context context) {
        return App.isProLicense || AppPreferences.getInstance(context).getBoolean(AppPreferences.CloudPreferenceKeys.UPLOAD_TO_SP_RECORD_WHEN_FINISHED, false);
    }

    public static void schedule(Context context) {
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, JobSchedulerService.class))
                .setRequiredNetworkType(mobileDataAllowed(context) ? JobInfo.NETWORK_TYPE_ANY : JobInfo.NETWORK_TYPE_UNMETERED)
                .build();
        ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(job);
    }
}
