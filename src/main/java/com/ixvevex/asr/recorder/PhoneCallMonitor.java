package com.ixvevex.asr.recorder;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.ixvevex.asr.callstate.CallListenerCallback;
import com.ixvevex.asr.callstate.CallStateListenerAPI31;
import com.ixvevex.asr.callstate.CallStateListenerAPI32;

/**
 * Tells when a phone call rings and when it ends, through the call-state listener the API level picks.
 * It listens between start() and stop(), the lifecycle it hands that listener.
 */
public class PhoneCallMonitor implements LifecycleOwner {

    public interface Listener {
        void onCallStarted();

        void onCallEnded();
    }

    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);

    public PhoneCallMonitor(Context context, Listener listener) {
        lifecycle.setCurrentState(Lifecycle.State.CREATED);
        CallListenerCallback callback = new CallListenerCallback() {
            @Override
            public void onPause() {
                listener.onCallStarted();
            }

            @Override
            public void onResume() {
                listener.onCallEnded();
            }
        };
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
            new CallStateListenerAPI32(context, this, callback);
        } else {
            new CallStateListenerAPI31(context, this, callback);
        }
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    public void start() {
        lifecycle.setCurrentState(Lifecycle.State.STARTED);
    }

    public void stop() {
        lifecycle.setCurrentState(Lifecycle.State.CREATED);
    }
}
