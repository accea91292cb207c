package com.ixvevex.asr.playback;

import android.content.Context;
import android.media.AudioManager;
import android.os.PowerManager;

/**
 * Switches the device to the earpiece (in-communication mode, speakerphone off) and back. While
 * the earpiece is on, a proximity wake lock turns the screen off when the phone is at the ear; it
 * is held for the length of the playing file at most.
 */
public class AudioOutputHelper {
    private final AudioManager audioManager;
    private final PowerManager.WakeLock proximityLock;
    private long wakeLockTimeoutMs;
    private boolean earpiece;

    public AudioOutputHelper(Context context, int wakeLockTimeoutMs) {
        this.wakeLockTimeoutMs = wakeLockTimeoutMs;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        proximityLock = powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
                ? powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "asr:earpiece") : null;
        if (proximityLock != null) {
            proximityLock.setReferenceCounted(false);
        }
    }

    public void startEarpiece() {
        earpiece = true;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
        acquire();
    }

    public void stopEarpiece() {
        earpiece = false;
        audioManager.setMode(AudioManager.MODE_NORMAL);
        if (proximityLock != null && proximityLock.isHeld()) {
            proximityLock.release();
        }
    }

    /**
     * A new file sets how long the proximity lock may be held.
     */
    public void onPlaybackStarted(int durationMs) {
        wakeLockTimeoutMs = durationMs;
        if (earpiece) {
            acquire();
        }
    }

    private void acquire() {
        if (proximityLock != null) {
            if (wakeLockTimeoutMs > 0) {
                proximityLock.acquire(wakeLockTimeoutMs);
            } else {
                proximityLock.acquire();
            }
        }
    }
}
