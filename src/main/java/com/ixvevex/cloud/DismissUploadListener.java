package com.ixvevex.cloud;

import android.content.DialogInterface;

/** Hands the dialog's button to the pending screen's action mode. */
public class DismissUploadListener implements DialogInterface.OnClickListener {
    private final CloudPendingUploadsActivity.SelectionActionModeCallback callback;

    public DismissUploadListener(CloudPendingUploadsActivity.SelectionActionModeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.onDismissUpload(dialog, which);
    }
}
