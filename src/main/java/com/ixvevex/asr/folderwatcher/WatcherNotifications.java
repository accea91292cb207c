package com.ixvevex.asr.folderwatcher;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ixvevex.asr.R;

/** The folder watcher's notifications: too little space to import, and how many files were imported. */
public final class WatcherNotifications {
    private static final String CHANNEL = "folder_watcher";
    private static final int NOT_ENOUGH_SPACE_ID = 4;
    private static final int IMPORT_RESULT_ID = 5;

    private WatcherNotifications() {
    }

    public static void showNotEnoughSpace(Context context, Class<?> screen, boolean ongoing) {
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, screen), PendingIntent.FLAG_IMMUTABLE);
        notify(context, NOT_ENOUGH_SPACE_ID, builder(context, context.getString(R.string.folder_watcher_no_space))
                .setContentIntent(open).setOngoing(ongoing));
    }

    public static void showImportResult(Context context, String text) {
        notify(context, IMPORT_RESULT_ID, builder(context, text));
    }

    private static NotificationCompat.Builder builder(Context context, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, context.getString(R.string.settings_folder_watcher), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.settings_folder_watcher))
                .setContentText(text)
                .setAutoCancel(true);
    }

    @SuppressWarnings("MissingPermission")
    private static void notify(Context context, int id, NotificationCompat.Builder builder) {
        if (NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            NotificationManagerCompat.from(context).notify(id, builder.build());
        }
    }
}
