package com.ixvevex.asr.recorder;

import android.os.Handler;
import android.os.Looper;

import com.ixvevex.asr.model.RecordingSession;

/**
 * Skip silence: asks for a pause once the level has stayed below the session's noise level for
 * 2 s, and for a resume as soon as it rises to it again.
 */
public class SkipSilenceController {

    private static final long CHECK_MS = 250;
    private static final long SILENCE_MS = 2000;

    public interface Listener {
        void onShouldPause();

        void onShouldResume();
    }

    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecordingSession session;
    private long silentFor;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            boolean silent = session.getVolume() < session.getNoiseDb().value();
            silentFor = silent ? silentFor + CHECK_MS : 0;
            if (session.isRecording() && silentFor >= SILENCE_MS) {
                listener.onShouldPause();
            } else if (session.isPaused() && !silent) {
                listener.onShouldResume();
            }
            handler.postDelayed(this, CHECK_MS);
        }
    };

    public SkipSilenceController(Listener listener) {
        this.listener = listener;
    }

    public void start(RecordingSession session) {
        this.session = session;
        silentFor = 0;
        handler.removeCallbacks(check);
        handler.postDelayed(check, CHECK_MS);
    }

    public void stop() {
        handler.removeCallbacks(check);
    }
}
