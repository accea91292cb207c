package com.ixvevex.cloud;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.File;

/**
 * Base of the upload services. Each intent is one job, run in turn on the service's worker
 * thread: UPLOAD_JOB names it (the pending queue, or one file under UPLOAD_JOB_FILE), and
 * UPLOAD_JOB_COMMAND_CLEAN_FIRST / UPLOAD_JOB_COMMAND_ONLY_FAILED say how the queue runs: with
 * ONLY_FAILED false every recording is sent again, not just those still pending.
 */
public abstract class CloudIntentService extends IntentService {
    public static final String UPLOAD_JOB = "UPLOAD_JOB";
    public static final String ACTION_PROCESS_QUEUE = "UPLOAD_JOB_ACTION_PROCESS_QUEUE";
    public static final String ACTION_UPLOAD = "UPLOAD_JOB_ACTION_UPLOAD";
    public static final String UPLOAD_JOB_FILE = "UPLOAD_JOB_FILE";
    public static final String CHANNEL = "cloudUploadNotificationChannel";

    public Context context;
    public Context serviceContext;
    public NotificationManager notificationManager;
    public Intent currentIntent;

    public CloudIntentService() {
        super("CloudIntentService");
    }

    /** Uploads one file; the services that take an UploadJob get it as one. */
    public void upload(CloudFile file) {
        upload(new UploadJob(file.getFile()));
    }

    public void upload(UploadJob job) {
    }

    /** The one-file job: uploads the file at the path. */
    public void uploadFile(String filePath) {
        upload(new CloudFile(new File(filePath)));
    }

    public void delete(String filename) {
    }

    public abstract void processQueue(boolean cleanFirst, boolean forceAll);

    /** Called with each intent before its job runs. */
    public void onBeforeProcessIntent(Intent intent) {
    }

    /** The intent that has the given service upload one file. */
    public static Intent uploadIntent(Context context, Class<? extends android.app.Service> service, File file) {
        return new Intent(context, service).putExtra(UPLOAD_JOB, ACTION_UPLOAD).putExtra(UPLOAD_JOB_FILE, file.getAbsolutePath());
    }

    @Override
    public void onCreate() {
        context = getApplicationContext();
        serviceContext = this;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(com.ixvevex.asr.R.string.cloud_uploading), NotificationManager.IMPORTANCE_LOW));
        }
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        currentIntent = intent;
        onBeforeProcessIntent(intent);
        String job = intent.getStringExtra(UPLOAD_JOB);
        if (ACTION_PROCESS_QUEUE.equals(job)) {
            processQueue(intent.getBooleanExtra("UPLOAD_JOB_COMMAND_CLEAN_FIRST", false), !intent.getBooleanExtra("UPLOAD_JOB_COMMAND_ONLY_FAILED", true));
        } else if (ACTION_UPLOAD.equals(job)) {
            uploadFile(intent.getStringExtra(UPLOAD_JOB_FILE));
        }
    }

    /** Shows the service's progress; from Android 8 on, the service runs in the foreground with it. */
    public void postNotification(int icon, String title, String text, int id) {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(icon).setContentTitle(title).setContentText(text).setOngoing(true).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(id, notification);
        } else {
            notificationManager.notify(id, notification);
        }
    }
}
