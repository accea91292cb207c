/*
 * Counts Bluetooth SCO connections to decide whether to prompt for recording from Bluetooth. While
 * the owner is resumed, recording from Bluetooth is off and the promotion count is at most 3, an
 * audio device callback is registered; onPause removes it. Each time devices are added and any SCO
 * output is present, the stored count rises and the callback runs.
 */
package com.ixvevex.asr.recorder

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.annotation.RequiresApi
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.ixvevex.asr.preferences.AppPreferences
import com.ixvevex.asr.debug.Logger

/**
 * Null when the system service is unavailable, and callers then skip the call.
 */
private val Context.audioManager get() = getSystemService(Context.AUDIO_SERVICE) as AudioManager?

class RecordOnBluetoothPromoter(private val context: Context, lifecycleOwner: LifecycleOwner, private val callback: () -> Unit) : DefaultLifecycleObserver {
    private val tag = "RecordOnBluetoothPromoter"
    private var registered = false

    init {
        lifecycleOwner.lifecycle.addObserver(this)
    }

    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            // Checks all current outputs rather than addedDevices, so any SCO output that is
            // present counts even when a different device was added.
            val isBluetoothSCOConnected = context.audioManager?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO } ?: false

            if (Logger.isEnabled()) {
                Logger.log(tag, "audioDeviceCallback -> onAudioDevicesAdded() -> isBluetoothSCOConnected: $isBluetoothSCOConnected")
            }
            if (isBluetoothSCOConnected) {
                // Raises the stored count. Once it reaches 4, startIfNeeded stops registering on
                // later resumes, though further adds in the current session still count.
                AppPreferences.recordFromBluetoothPromotionCount = AppPreferences.recordFromBluetoothPromotionCount + 1
                callback.invoke()
            }
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        if (Logger.isEnabled()) {
            Logger.log(tag, "onPause()")
        }
        stopIfEnabled()
    }

    override fun onResume(owner: LifecycleOwner) {
        if (Logger.isEnabled()) {
            Logger.log(tag, "onResume()")
        }
        startIfNeeded()
    }


    @RequiresApi(23)
    private fun register() {
        if (!registered) {
            // A null handler runs the callback on the main looper; registered is set true even
            // when no AudioManager was found.
            context.audioManager?.registerAudioDeviceCallback(deviceCallback, null)
            registered = true
        }
    }

    @RequiresApi(23)
    private fun startIfNeeded() {
        if (Logger.isEnabled()) {
            Logger.log(tag, "startIfNeeded() -> " +
                    "AppPreferences.recordFromBluetooth: ${AppPreferences.recordFromBluetooth}, " +
                    "AppPreferences.recordFromBluetoothPromotionCount: ${AppPreferences.recordFromBluetoothPromotionCount}")
        }

        if (AppPreferences.recordFromBluetooth.not() && AppPreferences.recordFromBluetoothPromotionCount <= 3) {
            register()
        }
    }

    private fun stopIfEnabled() {
        if (Logger.isEnabled()) {
            Logger.log(tag, "stopIfEnabled()")
        }
        unregister()
    }

    private fun unregister() {
        if (registered) {
            context.audioManager?.unregisterAudioDeviceCallback(deviceCallback)
            registered = false
        }
    }

}
