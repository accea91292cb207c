package com.ixvevex.asr.tasks;

import android.os.Handler;
import android.os.Looper;

import com.ixvevex.asr.debug.Logger;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;

import java.io.File;

/**
 * Moves the file of every recording in the database into a new folder and stores its new path.
 * A file that is missing or cannot be moved stays where it is.
 */
public class MoveRecordingsTask {
    private final TaskListener<Void> listener;

    public MoveRecordingsTask(TaskListener<Void> listener) {
        this.listener = listener;
    }

    public void execute(String newFolder) {
        Handler main = new Handler(Looper.getMainLooper());
        listener.onTaskStart(null);
        ImportRecordingsTask.executor.execute(() -> {
            RecordingRepository repository = RecordingRepository.getInstance();
            for (RecordingFile recording : repository.getAll()) {
                File target = new File(newFolder, recording.getFile().getName());
                if (recording.getFile().renameTo(target)) {
                    recording.file = target.getAbsolutePath();
                    repository.update(recording);
                    main.post(() -> listener.onTaskProgress(null));
                } else {
                    Logger.log("MoveRecordingsTask", "Could not move " + recording.file);
                }
            }
            main.post(() -> listener.onTaskComplete(null));
        });
    }
}
