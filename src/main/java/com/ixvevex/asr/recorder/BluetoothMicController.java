package com.ixvevex.asr.recorder;

import android.content.Context;
import android.media.AudioManager;

/** Whether a Bluetooth headset's microphone is connected (SCO on), which then takes the place of the chosen one. */
public class BluetoothMicController {

    private final AudioManager audioManager;

    public BluetoothMicController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean isBluetoothMicActive() {
        return audioManager.isBluetoothScoOn();
    }

    /** Holds nothing: the SCO link is the headset's, not this controller's. */
    public void release() {
    }
}
