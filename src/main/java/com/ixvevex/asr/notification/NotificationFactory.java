package com.ixvevex.asr.notification;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.ixvevex.asr.R;

/**
 * Builds the app's notifications.
 */
public class NotificationFactory {

    /** The ongoing "quick record" notification: a tap starts a recording. */
    public static Notification createQuickRecordNotification(Context context) {
        RecorderNotifications.createChannel(context, RecorderNotifications.RECORDING_CHANNEL, R.string.recording_notification_channel);
        return new NotificationCompat.Builder(context, RecorderNotifications.RECORDING_CHANNEL)
                .setSmallIcon(R.drawable.notification_rec_empty)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.quick_record))
                .setOngoing(true)
                .setContentIntent(RecorderNotifications.serviceIntent(context, "com.ixvevex.asr.widget.RecordWidget.RECORD"))
                .build();
    }

    /** Shown for the moment the next part of a split recording takes to start. */
    public static Notification createFileSplitterNotification(Context context) {
        RecorderNotifications.createChannel(context, RecorderNotifications.RECORDING_CHANNEL, R.string.recording_notification_channel);
        return new NotificationCompat.Builder(context, RecorderNotifications.RECORDING_CHANNEL)
                .setSmallIcon(R.drawable.notification_recording_animation)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.recording_split))
                .build();
    }
}
