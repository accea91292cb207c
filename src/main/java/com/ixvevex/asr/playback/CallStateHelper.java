package com.ixvevex.asr.playback;

import android.content.Context;

import com.ixvevex.asr.recorder.PhoneCallMonitor;

/** Another name the tree uses for {@link PhoneCallMonitor}, with its own names for start and stop. */
public class CallStateHelper extends PhoneCallMonitor {
    public CallStateHelper(Context context, Listener listener) {
        super(context, listener);
    }

    public void startListening() {
        start();
    }

    public void stopListening() {
        stop();
    }
}
