/*
 * A lifecycle observer that, when its owner is destroyed, unregisters the proximity sensor
 * listener and releases the wake lock if one is held.
 */
package com.ixvevex.asr.playback.receivers

import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.PowerManager
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class ProximitySensor : DefaultLifecycleObserver {
    private lateinit var sensorManager: SensorManager
    private var wakeLockHeld = false
    private var listening = false
    private var wakeLock: PowerManager.WakeLock? = null
    private lateinit var listener: SensorEventListener

    /**
     * Each flag is cleared as its step runs, so a repeat call does nothing; the wake lock is
     * checked only while listening.
     */
    fun stop() {
        if (listening) {
            sensorManager.unregisterListener(listener)
            listening = false
            if (wakeLockHeld) {
                wakeLock?.release()
                wakeLockHeld = false
            }
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        stop()
    }
}
