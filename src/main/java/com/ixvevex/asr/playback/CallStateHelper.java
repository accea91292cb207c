package com.ixvevex.asr.playback;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

/**
 * Tells the player when a call starts (ringing or off-hook) and when it ends (idle after one of
 * those). Needs READ_PHONE_STATE; without it nothing is watched.
 */
public class CallStateHelper {
    public interface Listener {
        void onCallStarted();

        void onCallEnded();
    }

    private final Context context;
    private final Listener listener;
    private final TelephonyManager telephonyManager;
    private Object callback;
    private int lastState = TelephonyManager.CALL_STATE_IDLE;

    public CallStateHelper(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    void onCallStateChanged(int state) {
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            if (lastState != TelephonyManager.CALL_STATE_IDLE) {
                listener.onCallEnded();
            }
        } else if (lastState == TelephonyManager.CALL_STATE_IDLE) {
            listener.onCallStarted();
        }
        lastState = state;
    }

    public void startListening() {
        if (callback != null || telephonyManager == null
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            CallCallback c = new CallCallback();
            telephonyManager.registerTelephonyCallback(context.getMainExecutor(), c);
            callback = c;
        } else {
            PhoneStateListener l = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String phoneNumber) {
                    CallStateHelper.this.onCallStateChanged(state);
                }
            };
            telephonyManager.listen(l, PhoneStateListener.LISTEN_CALL_STATE);
            callback = l;
        }
    }

    public void stopListening() {
        if (callback == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            telephonyManager.unregisterTelephonyCallback((TelephonyCallback) callback);
        } else {
            telephonyManager.listen((PhoneStateListener) callback, PhoneStateListener.LISTEN_NONE);
        }
        callback = null;
    }

    private class CallCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {
        @Override
        public void onCallStateChanged(int state) {
            CallStateHelper.this.onCallStateChanged(state);
        }
    }
}
