package com.ixvevex.asr.playback;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;

import com.ixvevex.asr.model.AudioRoute;

import java.io.IOException;

/**
 * The player PlayerService drives: one MediaPlayer, routed to the speaker or the earpiece, with a
 * playback speed.
 */
public class AudioPlayer {
    private final Context context;
    private final MediaPlayer player = new MediaPlayer();

    public AudioPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void reset() {
        player.reset();
    }

    public void setDataSource(Uri uri) throws IOException {
        player.setDataSource(context, uri);
    }

    /**
     * Must come before prepare: the voice stream plays through the earpiece, the media stream
     * through the speaker.
     */
    public void setAudioRoute(AudioRoute route) {
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(route == AudioRoute.EARPIECE ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA)
                .build());
    }

    public void prepare() throws IOException {
        player.prepare();
    }

    public void start() {
        player.start();
    }

    public void pause() {
        player.pause();
    }

    public void stop() {
        player.stop();
    }

    public void release() {
        player.release();
    }

    public void seekTo(int position) {
        player.seekTo(position);
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public void setPlaybackSpeed(float speed) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    /**
     * MediaPlayer cannot skip silence: the file plays whole. The player screen never turns it on.
     */
    public void setSkipSilence(boolean skipSilence) {
    }

    public void setVolume(float left, float right) {
        player.setVolume(left, right);
    }

    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    public void setOnCompletionListener(Runnable listener) {
        player.setOnCompletionListener(mp -> listener.run());
    }
}
