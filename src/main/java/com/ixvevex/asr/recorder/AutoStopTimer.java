package com.ixvevex.asr.recorder;

import android.os.Handler;
import android.os.Looper;

import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.model.RecordingSession;

/** Stops a recording once it has run the AUTO_STOP_RECORDING_NEW minutes (0: never); paused time does not count. */
public class AutoStopTimer {

    private final Runnable onAutoStop;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecordingSession session;
    private long limitMs;

    public AutoStopTimer(Runnable onAutoStop) {
        this.onAutoStop = onAutoStop;
    }

    public void start(RecordingSession session) {
        this.session = session;
        limitMs = AppSettings.getInstance().getInt(AppSettings.SettingKey.AUTO_STOP_RECORDING_NEW, 0) * 60000L;
        resume();
    }

    public void pause() {
        handler.removeCallbacks(onAutoStop);
    }

    public void resume() {
        handler.removeCallbacks(onAutoStop);
        if (session != null && limitMs > 0) {
            handler.postDelayed(onAutoStop, Math.max(0, limitMs - session.getPosition()));
        }
    }

    public void stop() {
        handler.removeCallbacks(onAutoStop);
        session = null;
    }
}
