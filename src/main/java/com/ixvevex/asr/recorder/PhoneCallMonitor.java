package com.ixvevex.asr.recorder;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/** Tells when a phone call starts (ringing or off hook) and when it ends. */
public class PhoneCallMonitor {

    public interface Listener {
        void onCallStarted();

        void onCallEnded();
    }

    private final TelephonyManager telephonyManager;
    private final PhoneStateListener phoneStateListener;

    public PhoneCallMonitor(Context context, Listener listener) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                if (state == TelephonyManager.CALL_STATE_IDLE) {
                    listener.onCallEnded();
                } else {
                    listener.onCallStarted();
                }
            }
        };
    }

    public void start() {
        try {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException e) {
            // Without READ_PHONE_STATE no call is reported.
        }
    }

    public void stop() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }
}
