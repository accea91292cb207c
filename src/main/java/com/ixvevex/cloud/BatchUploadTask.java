package com.ixvevex.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;
import com.ixvevex.asr.service.ServiceStarter;

import java.util.List;

/**
 * Hands the chosen recordings to the service's upload service, one upload job each, whether or
 * not the service's switch is on, and reports each once its result is stored. A service without
 * an upload service in the app reports MISCONFIGURED.
 */
public class BatchUploadTask {
    private final Context context;
    private final CloudServiceType service;
    private final List<RecordingFile> recordings;
    private final UploadCallback<RecordingFile> callback;

    public BatchUploadTask(Context context, CloudServiceType service, List<RecordingFile> recordings, UploadCallback<RecordingFile> callback) {
        this.context = context.getApplicationContext();
        this.service = service;
        this.recordings = recordings;
        this.callback = callback;
    }

    public void execute() {
        callback.onStart();
        Class<? extends android.app.Service> serviceClass = DropboxSync.SERVICES.get(service);
        if (serviceClass == null) {
            callback.onError(EmailResult.ResultCode.MISCONFIGURED);
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int count = 0;
            for (RecordingFile recording : recordings) {
                int tries = recording.getCloudTries(service);
                ServiceStarter.startService(context, CloudIntentService.uploadIntent(context, serviceClass, recording.getFile()));
                awaitResult(recording, tries);
                UploadProgress progress = new UploadProgress(recording, ++count);
                main.post(() -> callback.onProgress(progress));
            }
            main.post(callback::onComplete);
        }).start();
    }

    /** Waits, a minute at most, until the recording's result is stored: uploaded, or one try more. */
    private void awaitResult(RecordingFile recording, int tries) {
        for (int i = 0; i < 600; i++) {
            RecordingFile stored = RecordingRepository.getInstance().getRecording(recording.getId());
            if (stored == null || stored.getCloudStatus(service) == EmailResult.ResultCode.SUCCESS.getValue() || stored.getCloudTries(service) > tries) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
