package com.ixvevex.asr.playback;

import android.content.Context;
import android.os.FileObserver;

import androidx.core.content.ContextCompat;

import com.ixvevex.asr.AppHelper;

import java.io.File;

/**
 * Watches the recordings folder for a file moved to a new name in it, and tells the listener the
 * old and the new absolute path.
 */
public class RecordingRenameObserver {
    public interface Listener {
        void onRecordingRenamed(String oldPath, String newPath);
    }

    private final Context context;
    private final Listener listener;
    private FileObserver observer;

    public RecordingRenameObserver(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        if (observer != null) {
            return;
        }
        final File folder = AppHelper.getRecordingDirectory();
        observer = new FileObserver(folder.getAbsolutePath(), FileObserver.MOVED_FROM | FileObserver.MOVED_TO) {
            private String movedFrom;

            @Override
            public void onEvent(int event, String path) {
                if (path == null) {
                    return;
                }
                if ((event & FileObserver.MOVED_FROM) != 0) {
                    movedFrom = path;
                } else if ((event & FileObserver.MOVED_TO) != 0 && movedFrom != null) {
                    final String oldPath = new File(folder, movedFrom).getAbsolutePath();
                    final String newPath = new File(folder, path).getAbsolutePath();
                    movedFrom = null;
                    // FileObserver calls from its own thread; the player is used on the main one.
                    ContextCompat.getMainExecutor(context).execute(() -> listener.onRecordingRenamed(oldPath, newPath));
                }
            }
        };
        observer.startWatching();
    }

    public void stop() {
        if (observer != null) {
            observer.stopWatching();
            observer = null;
        }
    }
}
