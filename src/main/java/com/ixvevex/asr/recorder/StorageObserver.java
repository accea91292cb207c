package com.ixvevex.asr.recorder;

import android.os.Handler;
import android.os.Looper;

import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.model.RecordingSession;

/** Checks the recording folder's free space every 10 s and calls back once it falls below AppSettings.LOW_STORAGE_THRESHOLD. */
public class StorageObserver {

    private static final long CHECK_MS = 10000;

    private final Runnable onNoStorage;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecordingSession session;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (session.getRecordingFolder().getUsableSpace() < AppSettings.LOW_STORAGE_THRESHOLD) {
                onNoStorage.run();
            } else {
                handler.postDelayed(this, CHECK_MS);
            }
        }
    };

    public StorageObserver(Runnable onNoStorage) {
        this.onNoStorage = onNoStorage;
    }

    public void startObserving(RecordingSession session) {
        this.session = session;
        handler.postDelayed(check, CHECK_MS);
    }

    public void stopObserving() {
        handler.removeCallbacks(check);
    }
}
