package com.ixvevex.asr.dialogs;

import android.app.Dialog;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

/**
 * Base of a dialog helper that observes its host's lifecycle: the dialog attached to it is
 * dismissed when the host is destroyed, so no window outlives its activity.
 */
public abstract class DialogOwner extends DialogBase {

    private Dialog dialog;

    public void attachDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public void onDestroy(@NonNull LifecycleOwner owner) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
