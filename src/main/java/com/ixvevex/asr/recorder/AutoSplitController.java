package com.ixvevex.asr.recorder;

import android.os.Handler;
import android.os.Looper;

import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.model.RecordingSession;

/**
 * Ends a recording every AUTO_SPLIT_RECORDING_MINUTES minutes (0: never), counting the split on the
 * session so the service goes on in a new file.
 */
public class AutoSplitController {

    private final Runnable onSplit;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecordingSession session;

    private final Runnable split = new Runnable() {
        @Override
        public void run() {
            session.countSplit();
            onSplit.run();
        }
    };

    public AutoSplitController(Runnable onSplit) {
        this.onSplit = onSplit;
    }

    public void start(RecordingSession session) {
        this.session = session;
        int minutes = AppSettings.getInstance().getInt(AppSettings.SettingKey.AUTO_SPLIT_RECORDING_MINUTES, 0);
        if (minutes > 0) {
            handler.postDelayed(split, minutes * 60000L);
        }
    }

    public void stop() {
        handler.removeCallbacks(split);
    }
}
