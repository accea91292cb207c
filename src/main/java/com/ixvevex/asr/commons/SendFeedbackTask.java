package com.ixvevex.asr.commons;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.R;

/**
 * Opens a mail app with a help or feedback message to the developers: the user's text (none for
 * a plain help request) followed by the app version and the device.
 */
public class SendFeedbackTask {
    /** The developers' address, which crash reports (App) are mailed to as well. */
    public static final String ADDRESS = "asr@vendor.example";

    private final Context context;
    private final String text;

    public SendFeedbackTask(Context context, String text) {
        this.context = context;
        this.text = text;
    }

    public void execute() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ADDRESS});
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " " + AppHelper.getAppVersion(context));
        intent.putExtra(Intent.EXTRA_TEXT, (text == null ? "" : text) + "\n\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_SHORT).show();
        }
    }
}
