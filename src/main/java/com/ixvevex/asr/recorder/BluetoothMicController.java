package com.ixvevex.asr.recorder;

import android.content.Context;
import android.media.AudioManager;

import com.ixvevex.asr.App;

/**
 * Whether a Bluetooth headset's microphone is connected (SCO on), which then takes the place of the
 * chosen one. With the RECORD_FROM_BLUETOOTH setting on, it turns that microphone on itself.
 */
public class BluetoothMicController {

    private final AudioManager audioManager;
    private boolean started;

    public BluetoothMicController(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean isBluetoothMicActive() {
        if (App.getAppSettings().getSettingBoolean("RECORD_FROM_BLUETOOTH", false) && !audioManager.isBluetoothScoOn()
                && audioManager.isBluetoothScoAvailableOffCall()) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
            started = true;
        }
        return audioManager.isBluetoothScoOn();
    }

    /** Turns off the SCO link this controller turned on; one the headset had on stays. */
    public void release() {
        if (started) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            started = false;
        }
    }
}
