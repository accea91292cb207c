package com.ixvevex.asr.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Adds to the database every recording in a folder that it does not hold yet: files whose
 * extension is one of the recording formats.
 */
public class ImportRecordingsTask {
    static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Context context;
    private final TaskListener<Void> listener;

    public ImportRecordingsTask(Context context, TaskListener<Void> listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void execute(File folder) {
        Handler main = new Handler(Looper.getMainLooper());
        listener.onTaskStart(null);
        executor.execute(() -> {
            File[] files = folder.listFiles();
            if (files != null) {
                RecordingRepository repository = RecordingRepository.getInstance();
                for (File file : files) {
                    if (file.isFile() && !AppHelper.getRecordingFormat(file.getName()).isEmpty()
                            && repository.findByPath(file.getAbsolutePath()) == null) {
                        repository.insert(new RecordingFile.Builder(context, file).build());
                        main.post(() -> listener.onTaskProgress(null));
                    }
                }
            }
            main.post(() -> listener.onTaskComplete(null));
        });
    }
}
