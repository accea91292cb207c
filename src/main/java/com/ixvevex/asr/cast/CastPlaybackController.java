package com.ixvevex.asr.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

/**
 * Starts and stops the player of the connected cast session, if there is one.
 */
public class CastPlaybackController {
    private final Context context;

    public CastPlaybackController(Context context) {
        this.context = context;
    }

    private CastSession connectedSession() {
        CastSession session = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();
        return session != null && session.isConnected() ? session : null;
    }

    public void start() {
        CastSession session = connectedSession();
        if (session != null) {
            session.getRemoteMediaClient().play();
        }
    }

    public void stop() {
        CastSession session = connectedSession();
        if (session != null) {
            session.getRemoteMediaClient().stop();
        }
    }
}
