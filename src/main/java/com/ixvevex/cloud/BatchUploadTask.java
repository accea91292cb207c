package com.ixvevex.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.service.ServiceStarter;

import java.util.List;

/**
 * Hands the chosen recordings to the service's upload service, one upload job each, whether or
 * not the service's switch is on. A service without an upload service in the app reports
 * MISCONFIGURED.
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
                ServiceStarter.startService(context, CloudIntentService.uploadIntent(context, serviceClass, recording.getFile()));
                UploadProgress progress = new UploadProgress(recording, ++count);
                main.post(() -> callback.onProgress(progress));
            }
            main.post(callback::onComplete);
        }).start();
    }
}
