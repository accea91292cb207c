/*
 * Entry activity for record widgets and pinned shortcuts. Non-pro users get a prompt offering the
 * upgrade. Pro users with the pinned-record action on API O or later start RecorderService in the
 * foreground with the record command. Clicking either prompt button, dismissing the prompt, or any
 * pro path finishes the activity.
 */
package com.ixvevex.asr.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ixvevex.asr.App;
import com.ixvevex.asr.R;
import com.ixvevex.asr.commons.ActivityLauncher;
import com.ixvevex.asr.commons.activity.UpgradeActivity;
import com.ixvevex.asr.debug.Logger;
import com.ixvevex.asr.service.RecorderService;
import com.ixvevex.asr.service.ServiceLauncher;
import com.ixvevex.asr.shortcut.PinnedShortcutHelper;

public class WidgetProAndShortcutRecordDialog extends AppCompatActivity implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
    public static String logTag = "WidgetDialog";

    /**
     * Kept with this activity as both click and dismiss listener, so closing it in any way
     * finishes the activity.
     */
    public AlertDialog warningDialog;

    public final void showProFeatureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.application_name);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage(R.string.premium_feature);
        builder.setPositiveButton(R.string.yes, this);
        builder.setNegativeButton(R.string.no, this);


        warningDialog = builder.create();
        // Touches outside do not cancel the prompt, so it ends only through a button, back or
        // dismissal.
        warningDialog.setCanceledOnTouchOutside(false);
        warningDialog.setOnDismissListener(this);
        warningDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button opens UpgradeActivity, and both buttons finish.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ActivityLauncher.start(this, UpgradeActivity.class);
        }
        finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        App.prepareActivity(this);
        super.onCreate(savedInstanceState);

        if (App.isDebug)
            Logger.log(logTag, "onCreate");


        if (!App.isPro) {
            if (App.isDebug)
                Logger.log(logTag, "Not pro. Show warning");
            showProFeatureDialog();

        } else {

            if (App.isDebug)
                Logger.log(logTag, "Pro. Check if PINNED_SHORTCUT_RECORD_ACTION");

            // Only this action starts recording. Other actions from pro users just finish.
            if ("com.ixvevex.asr.shortcut.PINNED_RECORD_ACTION".equals(getIntent().getAction())) {
                if (App.isDebug)
                    Logger.log(logTag, "PINNED_SHORTCUT_RECORD_ACTION. Check if >= Build.VERSION_CODES.O");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (App.isDebug)
                        Logger.log(logTag, ">= Build.VERSION_CODES.O. Start recording");
                    // Shortcut usage is reported before the recording service is started.
                    new PinnedShortcutHelper(this, this, null).reportUsage("asr-quick-record-shortcut");
                    Intent recordIntent = new Intent(this, RecorderService.class);
                    recordIntent.setAction("com.ixvevex.asr.shortcut.PINNED_RECORD_COMMAND");
                    ServiceLauncher.startForegroundService(this, recordIntent);
                    finish();
                }
            }
            // Pro users below API O, or whose intent has another action, reach this line without
            // starting a recording.
            finish();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Also runs when a button click dismisses the dialog, so both paths end in finish.
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


}
