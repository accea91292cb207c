/*
 * Ties a LocalBroadcastManager receiver for the "request-completed" action to a lifecycle owner.
 * The constructor adds the component as an observer and builds the receiver, onCreate registers
 * the receiver and onDestroy unregisters it.
 */
package com.ixvevex.messaging.fcm

import android.content.BroadcastReceiver
import android.content.ContentValues.TAG
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.ixvevex.asr.debug.Logger

/**
 * Passes "request-completed" local broadcasts to the listener, but only between the owner's
 * onCreate and onDestroy.
 */
class FCMResponseListenerComponent(
    private val context: Context,
    lifecycleOwner: LifecycleOwner,
    private val listener: ResultListener
) : DefaultLifecycleObserver {


    /**
     * Created once in init and kept, so onDestroy unregisters the same instance that onCreate
     * registered.
     */
    private val receiver: BroadcastReceiver

    init {
        if (Logger.get().isVisible) {
            Logger.get().d(TAG, "FCMResponseListenerComponent init")
        }
        lifecycleOwner.lifecycle.addObserver(this)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (Logger.get().isVisible) {
                    Logger.get().d(TAG, "fCMBackendServerRequestResult $intent")
                }
                // The intent is handed over unchanged; reading any result out of it is left to the
                // listener.
                listener.onResult(intent)
            }
        }
    }


    override fun onDestroy(owner: LifecycleOwner) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }

    override fun onCreate(owner: LifecycleOwner) {
        // Registered while created, so a reply that comes while the owner is stopped is still
        // delivered.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, IntentFilter("request-completed"))
    }

    /**
     * Implemented by the owner side to receive each matching broadcast intent while registered.
     */
    interface ResultListener {
        fun onResult(intent: Intent)
    }

}
