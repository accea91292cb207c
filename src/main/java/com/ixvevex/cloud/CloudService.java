package com.ixvevex.cloud;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.File;

/**
 * Base of the upload services that run their jobs as tasks. Each intent carries a job as
 * CloudIntentService's do and is handled in turn on AppContext.executor; the running tasks are
 * counted in pendingCount, and the service stops once none is left.
 */
public abstract class CloudService extends Service {
    public Context context;
    public NotificationManager notificationManager;
    public int pendingCount;

    public abstract void upload(CloudFile file);

    public abstract void delete(String filename);

    public abstract void processQueue(boolean cleanFirst, boolean forceAll);

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CloudIntentService.CHANNEL, getString(com.ixvevex.asr.R.string.cloud_uploading), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            AppContext.executor.execute(() -> {
                String job = intent.getStringExtra(CloudIntentService.UPLOAD_JOB);
                if (CloudIntentService.ACTION_PROCESS_QUEUE.equals(job)) {
                    processQueue(intent.getBooleanExtra("UPLOAD_JOB_COMMAND_CLEAN_FIRST", false), !intent.getBooleanExtra("UPLOAD_JOB_COMMAND_ONLY_FAILED", true));
                } else if (CloudIntentService.ACTION_UPLOAD.equals(job)) {
                    upload(new CloudFile(new File(intent.getStringExtra(CloudIntentService.UPLOAD_JOB_FILE))));
                }
            });
        }
        return START_NOT_STICKY;
    }

    public void stopIfIdle() {
        if (pendingCount <= 0) {
            stopSelf();
        }
    }

    /** Shows the service's progress; from Android 8 on, the service runs in the foreground with it. */
    public void postNotification(int icon, String title, String text, int id) {
        Notification notification = new NotificationCompat.Builder(this, CloudIntentService.CHANNEL)
                .setSmallIcon(icon).setContentTitle(title).setContentText(text).setOngoing(true).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(id, notification);
        } else {
            notificationManager.notify(id, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
