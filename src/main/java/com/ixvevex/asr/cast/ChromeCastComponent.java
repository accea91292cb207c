/*
 * Tracks Google Cast session and cast-state events for a lifecycle owner and turns them into calls
 * on a PlaybackListener. Cast listeners are registered in onResume and removed in onPause, so
 * events arrive only while resumed, and onResume also picks up a session that is already
 * connected. Session start and resume go through startCastSession, which reads the remote media
 * status into isPlaying, isActive and a CastPlaybackState for the listener. Session end and start
 * failure go through resetSession. The fields context, sessionManager, listener and
 * progressListener are not set here and must be assigned before the lifecycle and Cast callbacks
 * run.
 */
package com.ixvevex.asr.cast;

import android.content.Context;

import com.ixvevex.asr.App;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import com.ixvevex.asr.debug.DebugLog;

/**
 * This class helps to handle all the chromecast based functions
 */
public class ChromeCastComponent implements SessionManagerListener<CastSession>, CastStateListener, DefaultLifecycleObserver {
    public static String TAG = "ChromeCastComponent";
    public Context context;
    public RemoteMediaClient remoteMediaClient;
    public CastContext sessionManager;
    public CastSession castSession;
    public RemoteMediaClient.ProgressListener progressListener;
    /**
     * Replaced with a new controller each time the cast state becomes connected, and stopped when
     * it becomes not connected.
     */
    public CastPlaybackController castPlayer;
    /**
     * Both flags are derived in startCastSession and are not cleared by resetSession.
     */
    public boolean isPlaying;
    public boolean isActive;
    public PlaybackListener listener;


    @Override
    public void onDestroy(LifecycleOwner owner) {
        if (App.DEBUG) DebugLog.log(TAG, "onDestroy");
    }

    @Override
    public void onPause(LifecycleOwner lifecycleOwner) {
        if (App.DEBUG) DebugLog.log(TAG, "onPause");
        // Undoes the registrations made in onResume, and the progress listener is removed while
        // castSession still points at the last session.
        sessionManager.removeCastStateListener(this);
        sessionManager.getSessionManager().removeSessionManagerListener(this, CastSession.class);
        if (getRemoteMediaClient() != null) {
            if (App.DEBUG) DebugLog.log(TAG, "onResume getRemoteMediaClient().removeProgressListener");
            getRemoteMediaClient().removeProgressListener(progressListener);
        }

    }

    /**
     * called when sending the app to background / pause etc
     */
    @Override
    public void onStop(LifecycleOwner lifecycleOwner) {
        DefaultLifecycleObserver.super.onStop(lifecycleOwner);

    }

    /**
     * called when resuming the app from background/pause etc
     */
    @Override
    public void onStart(LifecycleOwner lifecycleOwner) {
        DefaultLifecycleObserver.super.onStart(lifecycleOwner);

    }

    @Override
    public void onSessionSuspended(CastSession session, int reason) {
        if (App.DEBUG) DebugLog.log(TAG, "Cast onSessionSuspended");
    }

    @Override
    public void onCreate(LifecycleOwner owner) {
        if (App.DEBUG) {
            DebugLog.log(TAG, "onCreate");
        }
    }

    /**
     * Synchronized so that the read and the assignment of the cached remoteMediaClient field
     * happen together across threads.
     */
    public final synchronized RemoteMediaClient getRemoteMediaClient() {
        // The client is read from the current castSession on each call, so a client of an ended
        // session is not returned after resetSession or a session change.
        remoteMediaClient = castSession != null ? castSession.getRemoteMediaClient() : null;
        return remoteMediaClient;
    }

    public final void resetSession() {
        if (App.DEBUG) DebugLog.log(TAG, "Cast onCastSessionDisconnected");
        this.castSession = null;

        // Called for both an ended session and a failed start, so the listener cannot tell the two
        // apart.
        listener.onSessionEnded();
    }

    @Override
    public void onResume(LifecycleOwner lifecycleOwner) {
        if (App.DEBUG) {
            DebugLog.log(TAG, "onResume");
        }


        // sessionManager must be non-null here, and each resume adds the listeners that the
        // matching pause removes.
        sessionManager.addCastStateListener(this);
        sessionManager.getSessionManager().addSessionManagerListener(this, CastSession.class);

        // Session events are not delivered while paused, so a session that connected in the
        // meantime is read here and treated as resumed.
        this.castSession = sessionManager.getSessionManager().getCurrentCastSession();
        if (this.castSession != null && this.castSession.isConnected()) {
            if (App.DEBUG) DebugLog.log(TAG, "onResume onCastSessionStarted with resume true");
            startCastSession(true, castSession);

        }

        // The check follows startCastSession, which may have just set castSession, so the client
        // of a restored session gets the progress listener at a 1000 ms interval.
        if (getRemoteMediaClient() != null) {
            if (App.DEBUG) DebugLog.log(TAG, "onResume getRemoteMediaClient().addProgressListener");
            getRemoteMediaClient().addProgressListener(progressListener, 1000L);
        }
    }


    @Override
    public void onSessionStarted(CastSession session, String sessionId) {
        if (App.DEBUG) DebugLog.log(TAG, "Cast onSessionStarted");
        startCastSession(false, session);

    }

    @Override
    public void onSessionStartFailed(CastSession session, int error) {
        if (App.DEBUG) DebugLog.log(TAG, "Cast onSessionStartFailed");
        resetSession();
    }

    @Override
    public void onSessionResumeFailed(CastSession session, int error) {
        if (App.DEBUG) DebugLog.log(TAG, "Cast onSessionResumeFailed");
    }

    @Override
    public void onSessionStarting(CastSession session) {
        if (App.DEBUG) DebugLog.log(TAG, "Cast onSessionStarting");
    }

    @Override
    public void onCastStateChanged(int newState) {

        switch (newState) {
            // connected
            case 4:
                if (App.DEBUG) DebugLog.log(TAG, "Cast onCastStateChanged to  CONNECTED");
                this.castPlayer = new CastPlaybackController(context);
                try {
                    // A failure to start the controller is printed and ignored, so the listener
                    // call below still runs.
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

    public final void startCastSession(boolean restored, CastSession session) {
        if (App.DEBUG) DebugLog.log(TAG, "Cast onCastSessionStarted");
        this.castSession = session;
        // The state is rebuilt from the remote client's current media status each time a session
        // starts or resumes.
        CastPlaybackState playbackStateCompat = new CastPlaybackState();

        playbackStateCompat.update(getRemoteMediaClient().getMediaStatus(), getRemoteMediaClient());
        isPlaying = playbackStateCompat.getState() == CastPlaybackState.State.PLAYING;
        // A PAUSED status gives isPlaying false and isActive true, while PLAYING sets both true
        // and any other state sets both false.
        isActive = (playbackStateCompat.getState() == CastPlaybackState.State.PLAYING) || (playbackStateCompat.getState() == CastPlaybackState.State.PAUSED);
        listener.onPlaybackStateChanged(playbackStateCompat);

    }

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended) {
        if (App.DEBUG) DebugLog.log(TAG, "Cast onSessionResumed");
        startCastSession(true, session);

    }

    @Override
    public void onSessionEnded(CastSession session, int error) {
        if (App.DEBUG) DebugLog.log(TAG, "Cast onSessionEnded");
        resetSession();
    }

    @Override
    public void onSessionResuming(CastSession session, String sessionId) {
        if (App.DEBUG) DebugLog.log(TAG, "Cast onSessionResuming");
    }

    @Override
    public void onSessionEnding(CastSession session) {
        if (App.DEBUG) DebugLog.log(TAG, "Cast onSessionEnding");
    }

    public interface PlaybackListener {
        public void onPlaybackStateChanged(CastPlaybackState playbackStateCompat);

        public void onSessionEnded();


        public void onPlaybackStopped();

    }


    /**
     * Names whether playback happens locally or on a remote cast device.
     */
    public enum PlaybackTarget {
        LOCAL,
        REMOTE
    }


}
