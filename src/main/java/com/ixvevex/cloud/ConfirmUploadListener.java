package com.ixvevex.cloud;

import android.content.DialogInterface;

import com.ixvevex.asr.room.entities.RecordingFile;

import java.util.List;

/** Hands the confirmed upload of the chosen recordings to the pending screen's action mode. */
public class ConfirmUploadListener implements DialogInterface.OnClickListener {
    private final CloudPendingUploadsActivity.SelectionActionModeCallback callback;
    private final List<RecordingFile> recordings;

    public ConfirmUploadListener(CloudPendingUploadsActivity.SelectionActionModeCallback callback, List<RecordingFile> recordings) {
        this.callback = callback;
        this.recordings = recordings;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.onConfirmUpload(recordings, dialog, which);
    }
}
