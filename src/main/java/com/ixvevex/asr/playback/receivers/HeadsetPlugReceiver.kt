/*
 * Ties a headset-plug broadcast receiver to a lifecycle: constructing the object adds it as an
 * observer, onCreate registers a not-exported receiver and onDestroy unregisters it. The
 * registered flag keeps either step from running twice in a row. The nested receiver calls the
 * supplied listener for headset plug broadcasts other than the sticky one replayed at
 * registration.
 */
package com.ixvevex.asr.playback.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.ixvevex.asr.debug.Logger

class HeadsetPlugReceiver(private val context: Context, lifecycleOwner: LifecycleOwner, listener: () -> Unit) : DefaultLifecycleObserver {
    private val tag = "HeadsetPlugReceiver"
    private val receiver = PlugReceiver(listener)
    private var registered = false

    // After the fields: an owner already created calls onCreate from addObserver at once.
    init {
        lifecycleOwner.lifecycle.addObserver(this)
    }

    /**
     * A static nested class, so it holds only the listener and no reference to the outer object.
     */
    class PlugReceiver(private val listener: () -> Unit) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Ignore the sticky broadcast delivered on registration
            if (isInitialStickyBroadcast.not() && intent.action == Intent.ACTION_HEADSET_PLUG) {
                listener.invoke()
            }
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        unregister()
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        register()
    }

    private fun register() {
        if (!registered) {
            // The filter also takes audio-becoming-noisy broadcasts, but the check in onReceive
            // passes only headset plug actions to the listener.
            val noisyAudioStreamReceiver = IntentFilter(Intent.ACTION_HEADSET_PLUG)
            noisyAudioStreamReceiver.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            ContextCompat.registerReceiver(context, receiver, noisyAudioStreamReceiver, ContextCompat.RECEIVER_NOT_EXPORTED)
            registered = true
        }
    }

    private fun unregister() {
        if (registered) {
            // If unregistering throws, the exception is only logged and registered stays true.
            try {
                context.unregisterReceiver(receiver)
                registered = false
            } catch (ex: Exception) {
                Logger.logException(ex)
            }
        }
    }

}
