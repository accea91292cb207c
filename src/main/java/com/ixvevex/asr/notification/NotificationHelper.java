package com.ixvevex.asr.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.ixvevex.asr.R;
import com.ixvevex.asr.activity.NewRecordingsActivity;
import com.ixvevex.asr.folderwatcher.WatcherNotifications;

/** The file importer's notifications. */
public class NotificationHelper {
    public static final String NO_LOCK_SCREEN_CHANNEL = "asr_no_lock_screen";

    /** The import's progress notification, kept off the lock screen; a tap opens the recordings list. */
    public static Notification buildNotification(Context context, NotificationCompat.Builder builder) {
        RecorderNotifications.createChannel(context, NO_LOCK_SCREEN_CHANNEL, R.string.importing_recordings);
        return builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.importing_recordings))
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, NewRecordingsActivity.class), PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    /** Too little space to import: a notification that opens the given screen. */
    public static void openActivity(Context context, Class<?> screen, boolean ongoing) {
        WatcherNotifications.showNotEnoughSpace(context, screen, ongoing);
    }
}
