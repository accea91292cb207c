package com.ixvevex.audioconverter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.ixvevex.asr.R;

/** The converter's progress notification. */
public final class AppNotifications {

    private AppNotifications() {
    }

    /** Sets up the builder (on its channel, made here when missing) and returns its first notification. */
    public static Notification buildCuttingNotification(Service service, NotificationCompat.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "asr_no_lock_screen", service.getString(R.string.audio_cutter_notification_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        return builder.setSmallIcon(R.drawable.ic_content_cut_24dp)
                .setContentTitle(service.getString(R.string.audio_converter_cutting))
                .setOngoing(true)
                .setProgress(0, 0, true)
                .build();
    }
}
