/*
 * Watches the phone's call state through the PhoneStateListener API and tells a
 * CallListenerCallback to pause when a call rings and to resume when the line goes idle after a
 * call. The object adds itself as an observer of the given lifecycle, so listening starts at
 * onStart and stops at onStop. The listening flag keeps repeated start/stop calls from registering
 * or unregistering twice, and callState keeps the last reported state so each report can be judged
 * against the one before it.
 */
package com.ixvevex.asr.callstate

import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.ixvevex.asr.debug.AppLogger
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.DefaultLifecycleObserver

class CallStateListenerAPI31(private val context: Context, lifecycleOwner: LifecycleOwner, private val callback: CallListenerCallback) : DefaultLifecycleObserver {
    /**
     * Set to true only after listen succeeds on a non-null manager, so enableCallListener and
     * disableCallListener each act at most once per cycle.
     */
    private var listening: Boolean = false
    /**
     * Starts at IDLE, so an IDLE report that comes before any call does not trigger onResume.
     */
    private var callState = TelephonyManager.CALL_STATE_IDLE
    private val tag = "CallStateListenerAPI31"
    private var telephonyManager: TelephonyManager? = null


    init {
        telephonyManager = TelephonyUtils.getTelephonyManager(context)
        lifecycleOwner.lifecycle.addObserver(this)
    }

    private val phoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            if (AppLogger.isEnabled()) {
                AppLogger.log(tag, "onCallStateChanged -> state: $state")
            }
            when (state) {
                // Only a move out of a call resumes: RINGING→IDLE and OFFHOOK→IDLE call onResume,
                // IDLE→IDLE does nothing. For an outgoing call, IDLE→OFFHOOK→IDLE reaches onResume
                // with no onPause before it.
                TelephonyManager.CALL_STATE_IDLE -> {
                    //inCallState or incommingCallState?
                    if (callState == TelephonyManager.CALL_STATE_OFFHOOK || callState == TelephonyManager.CALL_STATE_RINGING) {
                        if (AppLogger.isEnabled()) {
                            AppLogger.log(tag, "onCallStateChanged -> Previous call state CALL_STATE_OFFHOOK or CALL_STATE_RINGING. Call onResume")
                        }
                        this@CallStateListenerAPI31.callback.onResume()
                    }
                }

                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    //No action. Already call onPause is called at CALL_STATE_RINGING state
                }

                TelephonyManager.CALL_STATE_RINGING -> {
                    if (AppLogger.isEnabled()) {
                        AppLogger.log(tag, "onCallStateChanged -> CALL_STATE_RINGING. Call onPause")
                    }
                    this@CallStateListenerAPI31.callback.onPause()
                }
            }
            // Saved after the when block so that the IDLE branch compares against the previous
            // state, not the new one.
            callState = state
        }
    }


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
        // The flag is cleared even if listen throws, so a later enable tries to register again.
        if (listening) {
            try {
                telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
            } catch (e: Exception) {
                AppLogger.logException(e)
            }
            listening = false
        }
    }

    fun enableCallListener() {
        val hasReadPhoneStatePermission = PhonePermissionUtils.hasReadPhoneStatePermission(context)
        if (AppLogger.isEnabled()) {
            AppLogger.log(tag, "enableCallListener() -> hasReadPhoneStatePermission: $hasReadPhoneStatePermission")
        }
        // When the permission check fails nothing is registered and listening stays false, so the
        // next onStart checks again.
        if (hasReadPhoneStatePermission) {
            if (!listening) {
                try {
                    telephonyManager?.let {
                        it.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
                        listening = true
                    }
                } catch (e: Exception) {
                    AppLogger.logException(e)
                }
            }
        }
    }
}
