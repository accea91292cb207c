package com.ixvevex.asr.update;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.ixvevex.asr.R;

/**
 * Tells that a newer version is out and offers its store page.
 */
public class NewVersionDialog {

    private final Context context;

    public NewVersionDialog(Context context) {
        this.context = context;
    }

    public void display() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.new_version)
                .setMessage(R.string.new_version_message)
                .setPositiveButton(R.string.open, (dialog, which) -> openStorePage())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void openStorePage() {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_SHORT).show();
        }
    }
}
