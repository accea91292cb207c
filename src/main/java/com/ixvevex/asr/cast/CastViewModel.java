package com.ixvevex.asr.cast;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.google.android.gms.cast.framework.CastContext;

/**
 * Keeps the player screen's cast component across configuration changes. setupCastSession registers
 * for cast state and session events (a session that is already connected is picked up);
 * pauseCastSession unregisters them.
 */
public class CastViewModel extends AndroidViewModel implements ChromeCastComponent.PlaybackListener {
    private final ChromeCastComponent component = new ChromeCastComponent();
    private boolean sessionSetUp;

    public CastViewModel(@NonNull Application application) {
        super(application);
        component.context = application;
        component.listener = this;
    }

    /**
     * @param resumed true when the screen comes back to the front
     */
    public void setupCastSession(boolean resumed) {
        if (sessionSetUp) {
            return;
        }
        component.sessionManager = CastContext.getSharedInstance(getApplication());
        component.onResume(null);
        sessionSetUp = true;
    }

    public void pauseCastSession() {
        if (sessionSetUp) {
            component.onPause(null);
            sessionSetUp = false;
        }
    }

    @Override
    public void onPlaybackStateChanged(CastPlaybackState playbackStateCompat) {
    }

    @Override
    public void onSessionEnded() {
    }

    @Override
    public void onPlaybackStopped() {
    }
}
