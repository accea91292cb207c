package com.ixvevex.asr.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** While a recording runs, asks once a second for its notification to be brought up to date. */
public class RecordingNotifier {

    private static final long UPDATE_MS = 1000;

    public interface RecordingListener {
        void onSilenceDetectionChanged(boolean enabled);

        void onUpdateRequested();
    }

    private final RecordingListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            listener.onUpdateRequested();
            handler.postDelayed(this, UPDATE_MS);
        }
    };

    public RecordingNotifier(Context context, RecordingListener listener) {
        this.listener = listener;
    }

    public void start() {
        handler.removeCallbacks(update);
        handler.postDelayed(update, UPDATE_MS);
    }

    public void stop() {
        handler.removeCallbacks(update);
    }
}
