/*
 * Plays one audio source at a time through a single MediaPlayer and keeps itself in the foreground
 * with a notification while playing. Clients bind, obtain the service object itself through
 * LocalBinder and call its methods directly, sharing title, playbackSpeed and paused as public
 * fields. play resets and prepares the player for each new Uri, applies the stored speed and shows
 * the notification. Natural completion broadcasts through PlaybackStateReceiver, and completion,
 * stopPlayback or a failed play all leave the foreground.
 */
package com.ixvevex.asr.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.ixvevex.asr.App;
import com.ixvevex.asr.activity.MediaPlayerActivity;

import unnamed.DebugLog;
import unnamed.NotificationHelper;
import unnamed.PlaybackStateReceiver;

public class AudioPlayerService extends Service {
    private final IBinder binder;
    /**
     * One player for the service's whole life; onDestroy releases it, so nothing may use it
     * afterwards.
     */
    public final MediaPlayer mediaPlayer;

    public String title;
    /**
     * 1.0 is normal speed; a new value takes effect only at the next play, and only on API 23 or
     * later.
     */
    public float playbackSpeed;
    public boolean paused;

    public AudioPlayerService() {
        this.binder = new LocalBinder();
        this.mediaPlayer = new MediaPlayer();
        this.paused = false;
        this.playbackSpeed = 1.0f;
    }

    /**
     * Not reached while looping is on, since a looping MediaPlayer does not complete.
     * stopForeground(true) removes the notification but leaves the service bound.
     */
    private void onPlaybackComplete(final MediaPlayer mp) {
        PlaybackStateReceiver.sendPlaybackCompleted(this);
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (App.DEBUG) {
            DebugLog.log("AudioPlayerService", "onBind");
        }
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
        }
        this.mediaPlayer.release();
    }

    @Override
    public void onRebind(Intent intent) {
        if (App.DEBUG) {
            DebugLog.log("AudioPlayerService", "onRebind");
        }
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (App.DEBUG) {
            DebugLog.log("AudioPlayerService", "onUnbind");
        }

        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

    public final void stopPlayback() {
        this.mediaPlayer.stop();
        stopForeground(true);
    }

    public final void seekTo(int millis) {
        this.mediaPlayer.seekTo(millis);
    }

    public final void play(Uri uri, String name, boolean autoLoop) {
        title = name;
        try {
            // reset returns the player to the Idle state from any state, which setDataSource
            // requires when the player is reused.
            this.mediaPlayer.reset();
            this.mediaPlayer.setDataSource(getApplicationContext(), uri);
            // prepare is synchronous and blocks the calling thread until the source is ready.
            this.mediaPlayer.prepare();
            if (Build.VERSION.SDK_INT >= 23) {
                this.mediaPlayer.setPlaybackParams(this.mediaPlayer.getPlaybackParams().setSpeed(playbackSpeed));
            }

            this.mediaPlayer.setLooping(autoLoop);
            this.mediaPlayer.start();
            paused = false;
            // Registered after start, but completion callbacks are delivered later, so a short
            // file still reaches onPlaybackComplete.
            this.mediaPlayer.setOnCompletionListener(this::onPlaybackComplete);
            showNotification(name);
        } catch (Exception e) {
            e.printStackTrace();
            title = null;
            stopForeground(true);
        }
    }

    public void showNotification(String name) {
        final Intent intent = new Intent(this, MediaPlayerActivity.class);
        intent.setAction("action_notification_tap");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Notification notification = NotificationHelper.buildNotification(this, 2131230934, name, intent, 2);
        // Reusing id 2 means each play replaces the existing notification instead of adding
        // another.
        startForeground(2, notification);
        if (App.DEBUG) {
            DebugLog.log("AudioPlayerService", "showNotification called");
        }
    }

    public final int getCurrentPosition() {
        // Returns 0 whenever the player is not playing, including when paused or stopped.
        if (this.mediaPlayer.isPlaying()) {
            return this.mediaPlayer.getCurrentPosition();
        }

        return 0;
    }

    public final int getDuration() {
        if (this.mediaPlayer.isPlaying()) {
            return this.mediaPlayer.getDuration();
        }

        return 0;
    }

    public final class LocalBinder extends Binder {
        /**
         * Returns the running instance itself, so clients call it in-process without IPC.
         */
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }
}
