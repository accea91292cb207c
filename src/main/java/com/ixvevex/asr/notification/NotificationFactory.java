package com.ixvevex.asr.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

import com.ixvevex.asr.R;
import com.ixvevex.asr.playback.receivers.NotificationDismissedReceiver;
import com.ixvevex.asr.service.PlayerService;

/**
 * Builds the app's notifications.
 */
public class NotificationFactory {
    public static final String PLAYER_CHANNEL = "asr_player";
    public static final String ACTION_PAUSE = "com.ixvevex.asr.Notification.Action.PAUSE";
    public static final String ACTION_RESUME = "com.ixvevex.asr.Notification.Action.RESUME";

    private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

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

    /**
     * The player's notification: a tap opens contentIntent (as request code recId), the one action
     * pauses while playing and resumes while paused, and the media session's controls show on the
     * lock screen.
     */
    public static Notification createPlayerNotification(Context context, String title, Intent contentIntent, MediaSessionCompat mediaSession,
                                                        int recId, Bitmap albumArt, boolean isPlaying) {
        RecorderNotifications.createChannel(context, PLAYER_CHANNEL, R.string.player_notification_channel);
        Intent action = new Intent(context, PlayerService.class).setAction(isPlaying ? ACTION_PAUSE : ACTION_RESUME);
        return new NotificationCompat.Builder(context, PLAYER_CHANNEL)
                .setSmallIcon(R.drawable.notification_playing)
                .setLargeIcon(albumArt)
                .setContentTitle(title)
                .setContentText(context.getString(isPlaying ? R.string.player_playing : R.string.player_paused))
                .setContentIntent(PendingIntent.getActivity(context, recId, contentIntent, FLAGS))
                .setDeleteIntent(PendingIntent.getBroadcast(context, 0, new Intent(context, NotificationDismissedReceiver.class), FLAGS))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(isPlaying)
                .addAction(isPlaying ? R.drawable.ic_player_pause : R.drawable.ic_player_play,
                        context.getString(isPlaying ? R.string.player_pause : R.string.player_resume),
                        PendingIntent.getService(context, 0, action, FLAGS))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0))
                .build();
    }
}
