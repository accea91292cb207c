package com.ixvevex.cloud;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Receives what the upload services broadcast through CloudConfigManager: each file's result is
 * handed to handleFileResult off the main thread, and a failed upload or a disconnected service
 * gets the service's error notification.
 */
public abstract class CloudServiceResultReceiver extends BroadcastReceiver {
    public static final String ACTION_RESULT = "com.ixvevex.cloud.action.UPLOAD_RESULT";
    public static final String ACTION_DISCONNECT = "com.ixvevex.cloud.action.DISCONNECT";
    public static final String EXTRA_SERVICE = "service";
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_FILE = "file";
    public static final String ERROR_CHANNEL = "cloudUploadErrorNotificationChannel";
    private static final Executor executor = Executors.newSingleThreadExecutor();

    public abstract void handleFileResult(Context context, CloudServiceType cloudServiceType, EmailResult.ResultCode result, File file);

    public abstract void showServiceErrorNotification(Context context, CloudServiceType cloudServiceType);

    @Override
    public void onReceive(Context context, Intent intent) {
        CloudServiceType type = CloudServiceType.fromId(intent.getIntExtra(EXTRA_SERVICE, 0));
        boolean failed = ACTION_DISCONNECT.equals(intent.getAction());
        if (ACTION_RESULT.equals(intent.getAction())) {
            EmailResult.ResultCode result = EmailResult.ResultCode.valueOf(intent.getStringExtra(EXTRA_RESULT));
            File file = new File(intent.getStringExtra(EXTRA_FILE));
            PendingResult pending = goAsync();
            executor.execute(() -> {
                handleFileResult(context, type, result, file);
                pending.finish();
            });
            failed = result != EmailResult.ResultCode.SUCCESS;
        }
        if (failed) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.getSystemService(NotificationManager.class).createNotificationChannel(
                        new NotificationChannel(ERROR_CHANNEL, context.getString(com.ixvevex.asr.R.string.cloud_error_channel), NotificationManager.IMPORTANCE_DEFAULT));
            }
            showServiceErrorNotification(context, type);
        }
    }
}
