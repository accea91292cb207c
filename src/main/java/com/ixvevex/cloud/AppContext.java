package com.ixvevex.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppUtils;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.R;
import com.ixvevex.asr.room.AppDatabase;
import com.ixvevex.asr.room.entities.RecordingFile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** What the cloud layer needs of the app: its context, the paid gate and the upload queue. */
public class AppContext {
    /** Runs the upload tasks of the services that work with tasks, one after the other. */
    public static final Executor executor = Executors.newSingleThreadExecutor();

    public static Context get() {
        return App.getContext();
    }

    public static Context getContext() {
        return get();
    }

    /** The cloud services are a feature of the paid version. */
    public static boolean isCloudAllowed() {
        return App.isPremium;
    }

    /** True while the device has a connected network. */
    public static boolean isConnected() {
        return AppUtils.isNetworkAvailable(get());
    }

    public static boolean canUseCloud() {
        return isCloudAllowed();
    }

    public static int getNotificationIcon() {
        return R.drawable.ic_cloud_linked_black_24dp;
    }

    public static int getNotificationChannel() {
        return getNotificationIcon();
    }

    public static int getChannelId() {
        return getNotificationIcon();
    }

    /** The name a recording's file is shown and attached under: its file name. */
    public static String getDisplayName(String fileName) {
        return fileName;
    }

    /** An e-mail's subject: the one in the settings, or the default, followed by the recording's name. */
    public static String buildSubject(UploadJob job, Context context, String template) {
        return (TextUtils.isEmpty(template) ? context.getString(R.string.auto_email_subject) : template) + " - " + job.getDisplayName();
    }

    /** An e-mail's text: the message in the settings, or the default one naming the recording. */
    public static String buildBody(UploadJob job, Context context, String template) {
        return TextUtils.isEmpty(template) ? context.getString(R.string.auto_email_body, job.getDisplayName()) : template;
    }

    /** The folder under the service's cloud folder that a file goes into: the cloud folder itself. */
    public static String getBaseFolder(String fileName) {
        return "";
    }

    /** The file name with the upload time before its extension, so no upload overwrites another. */
    public static String uniqueName(String name) {
        int dot = name.lastIndexOf('.');
        String stamp = "_" + System.currentTimeMillis();
        return dot < 0 ? name + stamp : name.substring(0, dot) + stamp + name.substring(dot);
    }

    /**
     * The recordings waiting for the service: those it has not yet received, after fewer than
     * MAX_COULD_SYNC_TRIES failed tries, whose file exists and is within the upload size limit.
     * forceAll takes every recording; onlyFailed only those whose last try failed.
     */
    public static List<RecordingFile> getPendingRecordings(CloudServiceType type, boolean forceAll, boolean onlyFailed) {
        long limit = Long.parseLong(AppPreferences.getInstance(get()).getString(AppSettings.CLOUD_UPLOAD_LIMIT, "0"));
        List<RecordingFile> pending = new ArrayList<>();
        for (RecordingFile recording : AppDatabase.getInstance(get()).recordingDao().getAll()) {
            int status = recording.getCloudStatus(type);
            boolean waiting = forceAll || (status != EmailResult.ResultCode.SUCCESS.getValue()
                    && (!onlyFailed || status != 0) && recording.getCloudTries(type) < AppSettings.MAX_COULD_SYNC_TRIES);
            if (waiting && recording.getFile().isFile() && (limit <= 0 || recording.getFile().length() <= limit)) {
                pending.add(recording);
            }
        }
        return pending;
    }

    public static List<UploadJob> getPendingUploadJobs(CloudServiceType type, boolean forceAll, boolean onlyFailed) {
        List<UploadJob> jobs = new ArrayList<>();
        for (RecordingFile recording : getPendingRecordings(type, forceAll, onlyFailed)) {
            UploadJob job = new UploadJob(recording.getFile());
            job.setDisplayName(recording.getDisplayName());
            jobs.add(job);
        }
        return jobs;
    }

    public static List<CloudFile> getPendingJobs(CloudServiceType type, boolean forceAll, boolean onlyFailed) {
        List<CloudFile> jobs = new ArrayList<>();
        for (RecordingFile recording : getPendingRecordings(type, forceAll, onlyFailed)) {
            jobs.add(new CloudFile(recording.getFile()));
        }
        return jobs;
    }
}
