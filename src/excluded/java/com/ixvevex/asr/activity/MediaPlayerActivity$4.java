/*
 * Links seek bar gestures to playback. Only changes the user makes move the player and update the
 * session and time labels. The tracking callbacks set and clear the activity's isSeeking flag so
 * its progress loop stops overwriting the bar during a drag.
 */
package com.ixvevex.asr.activity;

import android.widget.SeekBar;

final class MediaPlayerActivity$4 implements SeekBar.OnSeekBarChangeListener {
    private MediaPlayerActivity activity;

    MediaPlayerActivity$4(MediaPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Calls to setProgress from the progress loop arrive with fromUser false and are ignored
        // here.
        if (fromUser) {
            try {
                activity.session.seekPosition = progress;
                activity.playerService.seekTo(progress);
                long pi = progress;
                activity.session.lastPosition = pi;
                activity.updateTimeLabels(pi, activity.session.getDuration() - pi);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        activity.isSeeking = true;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        activity.isSeeking = false;
    }
}
