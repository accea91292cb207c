package com.ixvevex.asr.dialogs;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.ixvevex.asr.R;

import java.util.List;

import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;

/**
 * Asks before deleting recordings; yes removes each file and its row, then runs onDeleted.
 */
public class DeleteRecordingsDialog {

    private final Activity activity;
    private final List<RecordingFile> recordings;
    private final Runnable onDeleted;

    public DeleteRecordingsDialog(Activity activity, List<RecordingFile> recordings, Runnable onDeleted) {
        this.activity = activity;
        this.recordings = recordings;
        this.onDeleted = onDeleted;
    }

    public void show() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.delete)
                .setMessage(recordings.size() == 1 ? activity.getString(R.string.delete_single)
                        : activity.getString(R.string.delete_multiple, recordings.size()))
                .setPositiveButton(R.string.yes, (dialog, which) -> delete())
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void delete() {
        for (RecordingFile recording : recordings) {
            // A file that is there but cannot be removed keeps its row.
            if (recording.getFile().exists() && !recording.getFile().delete()) {
                Toast.makeText(activity, R.string.recording_cannot_be_deleted, Toast.LENGTH_SHORT).show();
                continue;
            }
            RecordingRepository.getInstance().delete(recording);
        }
        onDeleted.run();
    }
}
