package com.ixvevex.asr.cast;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * The cast device's player state, read from its media status (or the client's when none is given).
 */
public class CastPlaybackState {
    public enum State {
        IDLE,
        BUFFERING,
        PLAYING,
        PAUSED
    }

    private State state = State.IDLE;

    public void update(MediaStatus status, RemoteMediaClient client) {
        if (status == null && client != null) {
            status = client.getMediaStatus();
        }
        int playerState = status == null ? MediaStatus.PLAYER_STATE_IDLE : status.getPlayerState();
        switch (playerState) {
            case MediaStatus.PLAYER_STATE_PLAYING:
                state = State.PLAYING;
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                state = State.PAUSED;
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                state = State.BUFFERING;
                break;
            default:
                state = State.IDLE;
        }
    }

    public State getState() {
        return state;
    }
}
