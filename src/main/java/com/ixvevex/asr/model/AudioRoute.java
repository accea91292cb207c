package com.ixvevex.asr.model;

/**
 * Where the player sends its sound: the loudspeaker (media stream) or the earpiece (voice stream).
 */
public enum AudioRoute {
    SPEAKER,
    EARPIECE;

    public interface AudioRouteListener {
        void onRouteStateChanged(boolean active, AudioRoute route);
    }
}
