package com.ixvevex.asr.playback;

import android.content.Context;

/**
 * Creates the player that PlayerService drives.
 */
public class AudioPlayerFactory {
    public static AudioPlayer create(Context context) {
        return new AudioPlayer(context);
    }
}
