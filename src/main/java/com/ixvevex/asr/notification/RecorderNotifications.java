package com.ixvevex.asr.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ixvevex.asr.R;
import com.ixvevex.asr.service.RecorderService;

/** The recorder's foreground notification, with stop and pause or resume. */
public class RecorderNotifications {

    public static final String RECORDING_CHANNEL = "asr_recording";
    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    public static Notification buildNotification(Context context, boolean isRecording, boolean isPaused, boolean useLed, int icon,
                                                 String ticker, Intent contentIntent, int notificationType) {
        createChannel(context, RECORDING_CHANNEL, R.string.recording_notification_channel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, RECORDING_CHANNEL)
                .setSmallIcon(icon)
                .setTicker(ticker)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(ticker)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, contentIntent, FLAGS))
                .addAction(0, context.getString(R.string.recording_stop), serviceIntent(context, "com.ixvevex.asr.Notification.Action.STOP"));
        if (isRecording) {
            builder.addAction(0, context.getString(R.string.recording_pause), serviceIntent(context, "com.ixvevex.asr.Notification.Action.PAUSE"));
        } else if (isPaused) {
            builder.addAction(0, context.getString(R.string.recording_resume), serviceIntent(context, "com.ixvevex.asr.Notification.Action.RESUME"));
        }
        if (useLed) {
            builder.setLights(0xffff0000, 500, 500);
        }
        return builder.build();
    }

    public static void openActivity(Context context, Class<?> activityClass, boolean newTask) {
        Intent intent = new Intent(context, activityClass);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Shows the recorder's notification again with the current state. */
    public static void updateNotification(Context context) {
        if (context instanceof RecorderService) {
            ((RecorderService) context).showNotification();
        }
    }

    static void createChannel(Context context, String id, int name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, context.getString(name), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    static PendingIntent serviceIntent(Context context, String action) {
        return PendingIntent.getService(context, action.hashCode(), new Intent(context, RecorderService.class).setAction(action), FLAGS);
    }
}
