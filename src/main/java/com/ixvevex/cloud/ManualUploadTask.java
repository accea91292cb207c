package com.ixvevex.cloud;

import android.os.Handler;
import android.os.Looper;

import com.ixvevex.asr.room.entities.RecordingFile;

import java.util.List;

/** Loads the recordings still waiting for one service, off the main thread. */
public class ManualUploadTask {
    private final CloudServiceType service;
    private final LoadCallback<List<RecordingFile>> callback;

    public ManualUploadTask(CloudServiceType service, LoadCallback<List<RecordingFile>> callback) {
        this.service = service;
        this.callback = callback;
    }

    public void execute() {
        callback.onLoadStarted(null);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            List<RecordingFile> pending = AppContext.getPendingRecordings(service, false, false);
            main.post(() -> callback.onLoadFinished(pending));
        }).start();
    }
}
