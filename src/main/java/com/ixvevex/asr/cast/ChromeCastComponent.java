package com.ixvevex.asr.cast;

import android.content.Context;

import com.ixvevex.asr.App;

import unnamed.CastContextHandle;
import unnamed.CastPlaybackController;
import unnamed.CastPlaybackState;
import unnamed.CastSessionHandle;
import unnamed.CastStateCallback;
import unnamed.DebugLog;
import unnamed.LifecycleCallbacks;
import unnamed.LifecycleCallbacksDefaults;
import unnamed.LifecycleHost;
import unnamed.RemoteClient;
import unnamed.SessionCallback;

/**
 * This class helps to handle all the chromecast based functions
 */
public class ChromeCastComponent implements SessionCallback<CastSessionHandle>, CastStateCallback, LifecycleCallbacks {
    public static String TAG = "ChromeCastComponent";
    public Context context;
    /**
     * context, sessionManager and listener are used without null checks, so they must be assigned
     * before lifecycle or cast callbacks fire.
     */
    public RemoteClient remoteMediaClient;
    public CastContextHandle sessionManager;
    public CastSessionHandle castSession;
    public RemoteClient.ProgressCallback progressListener;
    public CastPlaybackController castPlayer;
    public boolean isPlaying;
    public boolean isActive;
    public PlaybackListener listener;


    @Override
    public void onDestroy(LifecycleHost owner) {
        if (App.DEBUG) DebugLog.log(TAG, "onDestroy");
    }

    @Override
    public void onPause(LifecycleHost lifecycleOwner) {
        if (App.DEBUG) DebugLog.log(TAG, "onPause");
        // Undoes the registrations made in onResume so no session or state events arrive while
        // paused.
        sessionManager.removeCastStateCallback(this);
        sessionManager.getSessionManager().removeSessionCallback(this, CastSessionHandle.class);
        if (getRemoteMediaClient() != null) {
            if (App.DEBUG) DebugLog.log(TAG, "onResume getRemoteMediaClient().removeProgressListener");
            getRemoteMediaClient().removeProgressCallback(progressListener);
        }

    }

    /**
     * called when sending the app to background / pause etc
     */
    @Override
    public void onStop(LifecycleHost lifecycleOwner) {
        LifecycleCallbacksDefaults.onStop(this, lifecycleOwner);

    }

    /**
     * called when resuming the app from background/pause etc
     */
    @Override
    public void onStart(LifecycleHost lifecycleOwner) {
        LifecycleCallbacksDefaults.onStart(this, lifecycleOwner);

    }

    @Override
    public void onSessionSuspended(CastSessionHandle session, int reason) {
        if (App.DEBUG) DebugLog.log(TAG, "Cast onSessionSuspended");
    }

    @Override
    public void onCreate(LifecycleHost owner) {
        if (App.DEBUG) {
            DebugLog.log(TAG, "onCreate");
        }
    }

    public final synchronized RemoteClient getRemoteMediaClient() {
        // The client is fetched once and cached; resetSession clears only castSession, so an
        // already cached client is still returned after the session ends.
        if (remoteMediaClient == null && castSession != null) {
            remoteMediaClient = castSession.getRemoteClient();
        }
        return remoteMediaClient;
    }

    public final void resetSession() {
        if (App.DEBUG) DebugLog.log(TAG, "Cast onCastSessionDisconnected");
        this.castSession = null;

        // listener must be set before any session event, or this throws NullPointerException.
        listener.onSessionEnded();
    }

    @Override
    public void onResume(LifecycleHost lifecycleOwner) {
        if (App.DEBUG) {
            DebugLog.log(TAG, "onResume");
        }


        sessionManager.addCastStateCallback(this);
        sessionManager.getSessionManager().addSessionCallback(this, CastSessionHandle.class);

        // Callbacks are registered before reading the current session, so a session that connected
        // while paused is picked up here and reported as restored.
        this.castSession = sessionManager.getSessionManager().getCurrentSession();
        if (this.castSession != null && this.castSession.isConnected()) {
            if (App.DEBUG) DebugLog.log(TAG, "onResume onCastSessionStarted with resume true");
            startCastSession(true, castSession);

        }

        if (getRemoteMediaClient() != null) {
            if (App.DEBUG) DebugLog.log(TAG, "onResume getRemoteMediaClient().addProgressListener");
            // Progress updates are requested every 1000 ms; onPause removes the same
            // progressListener.
            getRemoteMediaClient().addProgressCallback(progressListener, 1000L);
        }
    }


    @Override
    public void onSessionStarted(CastSessionHandle session, String sessionId) {
        if (App.DEBUG) DebugLog.log(TAG, "Cast onSessionStarted");
        startCastSession(false, session);

    }

    @Override
    public void onSessionStartFailed(CastSessionHandle session, int error) {
        if (App.DEBUG) DebugLog.log(TAG, "Cast onSessionStartFailed");
        // A failed start clears the session like an end; a failed resume leaves castSession
        // unchanged.
        resetSession();
    }

    @Override
    public void onSessionResumeFailed(CastSessionHandle session, int error) {
        if (App.DEBUG) DebugLog.log(TAG, "Cast onSessionResumeFailed");
    }

    @Override
    public void onSessionStarting(CastSessionHandle session) {
        if (App.DEBUG) DebugLog.log(TAG, "Cast onSessionStarting");
    }

    @Override
    public void onCastStateChanged(int newState) {

        // Only state 1 (no devices available) skips onPlaybackStopped, so the listener is told
        // playback stopped on every other state, including a new connection.
        switch (newState) {
            // connected
            case 4:
                if (App.DEBUG) DebugLog.log(TAG, "Cast onCastStateChanged to  CONNECTED");
                // A new controller is built on each connected state; exceptions from start are
                // printed and swallowed so the listener is still notified below.
                this.castPlayer = new CastPlaybackController(context);
                try {
                    this.castPlayer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // not connected
            case 2:
                if (App.DEBUG) DebugLog.log(TAG, "Cast onCastStateChanged to  NOT_CONNECTED");
                if (castPlayer != null) {
                    this.castPlayer.stop();
                }
                break;
        }

        // 1: no devices available
        if (newState != 1) {
            listener.onPlaybackStopped();
        }

    }

    public final void startCastSession(boolean restored, CastSessionHandle session) {
        if (App.DEBUG) DebugLog.log(TAG, "Cast onCastSessionStarted");
        // Requires a non-null session; it is stored first so getRemoteMediaClient can read its
        // client.
        this.castSession = session;
        CastPlaybackState playbackStateCompat = new CastPlaybackState();

        playbackStateCompat.update(castSession.getMediaSession().getStatus(), getRemoteMediaClient());
        isPlaying = playbackStateCompat.getState() == CastPlaybackState.State.PLAYING;
        // Active covers both playing and paused, while isPlaying is true only for playing.
        isActive = (playbackStateCompat.getState() == CastPlaybackState.State.PLAYING) || (playbackStateCompat.getState() == CastPlaybackState.State.PAUSED);
        listener.onPlaybackStateChanged(playbackStateCompat);

    }

    @Override
    public void onSessionResumed(CastSessionHandle session, boolean wasSuspended) {
        if (App.DEBUG) DebugLog.log(TAG, "Cast onSessionResumed");
        startCastSession(true, session);

    }

    @Override
    public void onSessionEnded(CastSessionHandle session, int error) {
        if (App.DEBUG) DebugLog.log(TAG, "Cast onSessionEnded");
        resetSession();
    }

    @Override
    public void onSessionResuming(CastSessionHandle session, String sessionId) {
        if (App.DEBUG) DebugLog.log(TAG, "Cast onSessionResuming");
    }

    @Override
    public void onSessionEnding(CastSessionHandle session) {
        if (App.DEBUG) DebugLog.log(TAG, "Cast onSessionEnding");
    }

    public interface PlaybackListener {
        public void onPlaybackStateChanged(CastPlaybackState playbackStateCompat);

        public void onSessionEnded();


        public void onPlaybackStopped();

    }


    public enum PlaybackTarget {
        LOCAL,
        REMOTE
    }


}
