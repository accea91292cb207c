package com.ixvevex.cloud;

import android.content.DialogInterface;

/** Hands the dialog's button to the pending screen's action mode. */
public class ConfirmIgnoreListener implements DialogInterface.OnClickListener {
    private final CloudPendingUploadsActivity.SelectionActionModeCallback callback;

    public ConfirmIgnoreListener(CloudPendingUploadsActivity.SelectionActionModeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.onConfirmIgnore(dialog, which);
    }
}
