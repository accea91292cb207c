/*
 * Tracks call state in the same way as the PhoneStateListener version, but through the
 * TelephonyCallback API: a ringing call triggers callback.onPause, and a return to idle after
 * ringing or off-hook triggers callback.onResume. It observes its lifecycle owner, registering the
 * callback at onStart and unregistering it at onStop. The listening flag prevents double
 * registration, and callState holds the last reported state.
 */
package com.ixvevex.asr.callstate

import android.content.Context
import android.telephony.TelephonyCallback
import android.telephony.TelephonyCallback.CallStateListener
import android.telephony.TelephonyManager
import com.ixvevex.asr.debug.AppLogger
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.DefaultLifecycleObserver

class CallStateListenerAPI32(private val context: Context, lifecycleOwner: LifecycleOwner, private val callback: CallListenerCallback) : DefaultLifecycleObserver {
    private var listening: Boolean = false
    private var callState = TelephonyManager.CALL_STATE_IDLE
    private val tag = "CallStateListenerAPI32"
    private var telephonyManager: TelephonyManager? = null


    init {
        telephonyManager = TelephonyUtils.getTelephonyManager(context)
        lifecycleOwner.lifecycle.addObserver(this)
    }

    /**
     * An inner class, so it can read and update the outer callState and reach callback; no other
     * code in the class writes callState.
     */
    private inner class CallStateCallback : TelephonyCallback(), CallStateListener {
        override fun onCallStateChanged(state: Int) {
            if (AppLogger.isEnabled()) {
                AppLogger.log(tag, "onCallStateChanged -> state: $state")
            }
            when (state) {
                TelephonyManager.CALL_STATE_IDLE -> {
                    //inCallState or incommingCallState?
                    if (callState == TelephonyManager.CALL_STATE_OFFHOOK || callState == TelephonyManager.CALL_STATE_RINGING) {
                        if (AppLogger.isEnabled()) {
                            AppLogger.log(tag, "onCallStateChanged -> Previous call state CALL_STATE_OFFHOOK or CALL_STATE_RINGING. Call onResume")
                        }
                        this@CallStateListenerAPI32.callback.onResume()
                    }
                }

                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    //No action. Already call onPause is called at CALL_STATE_RINGING state
                }

                TelephonyManager.CALL_STATE_RINGING -> {
                    if (AppLogger.isEnabled()) {
                        AppLogger.log(tag, "onCallStateChanged -> CALL_STATE_RINGING. Call onPause")
                    }
                    this@CallStateListenerAPI32.callback.onPause()
                }
            }
            // Updated last so that the check above sees the previous state.
            callState = state

        }

    }


    /**
     * A single instance is kept so that unregisterTelephonyCallback receives the same object that
     * was registered.
     */
    private val telephonyCallback: TelephonyCallback = CallStateCallback()


    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        disableCallListener()
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        enableCallListener()
    }

    fun disableCallListener() {
        if (AppLogger.isEnabled()) {
            AppLogger.log(tag, "disableCallListener")
        }
        if (listening) {
            try {
                telephonyManager?.unregisterTelephonyCallback(telephonyCallback)
            } catch (e: Exception) {
                AppLogger.logException(e)
            }
            // Reset even when unregistering throws, so enableCallListener will try again.
            listening = false
        }
    }

    fun enableCallListener() {
        val hasReadPhoneStatePermission = PhonePermissionUtils.hasReadPhoneStatePermission(context)
        if (AppLogger.isEnabled()) {
            AppLogger.log(tag, "enableCallListener() -> hasReadPhoneStatePermission: $hasReadPhoneStatePermission")
        }
        // If the permission check fails nothing is registered and listening stays false, so the
        // next onStart checks again.
        if (hasReadPhoneStatePermission) {
            if (!listening) {
                try {
                    telephonyManager?.let {
                        // Registering with context.mainExecutor delivers onCallStateChanged on the
                        // main thread, so callState and the callback are used from that thread.
                        it.registerTelephonyCallback(context.mainExecutor, telephonyCallback)
                        listening = true
                    }
                } catch (e: Exception) {
                    AppLogger.logException(e)
                }
            }
        }
    }
}
