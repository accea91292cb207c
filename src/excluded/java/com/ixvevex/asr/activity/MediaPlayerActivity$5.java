/*
 * Relays audio service events to a MediaPlayerActivity: it stores the connected service on the
 * activity and drives pause, resume and end-of-track updates. Play and pause requests act only
 * when the player is in the opposite state, so a repeated request does nothing.
 */
package com.ixvevex.asr.activity;

import com.ixvevex.asr.App;
import com.ixvevex.asr.activity.components.AudioPlayerServiceComponent;
import com.ixvevex.asr.service.AudioPlayerService;

import unnamed.AppUtils;

final class MediaPlayerActivity$5 implements AudioPlayerServiceComponent.Listener {
    private MediaPlayerActivity activity;

    MediaPlayerActivity$5(MediaPlayerActivity activity) {
        this.activity = activity;
    }

    /**
     * The only place playerService is assigned.
     */
    @Override
    public final void onServiceConnected(AudioPlayerService service) {

        activity.playerService = service;
    }

    @Override
    public final void onPlayRequested() {
        if (activity.playerService.paused) {
            activity.resumePlaying();
        }
    }

    @Override
    public final void onPauseRequested() {
        // This checks the player itself, so a player that is stopped or finished is not paused
        // again.
        if (activity.playerService.mediaPlayer.isPlaying()) {
            activity.pausePlaying();
        }
    }

    /**
     * Rewinds to 0 and saves that position. isStarted stays set, so the next tap goes through
     * resumePlaying rather than a fresh start.
     */
    @Override
    public final void onPlayingFinished() {
        if (App.debugLogging) {
            AppUtils.log("MediaPlayerActivity", "onPlayingFinished() called");
        }
        activity.playPauseView.toggle(true);
        activity.seekBar.setProgress(0);
        activity.session.lastPosition = 0L;
        activity.session.savePosition();
        // With isPlaying cleared, the next togglePlayback goes to resumePlaying.
        activity.session.isPlaying = false;
    }
}
