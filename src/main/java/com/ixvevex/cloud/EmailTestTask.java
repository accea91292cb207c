package com.ixvevex.cloud;

import android.app.Activity;
import android.text.TextUtils;

import com.ixvevex.asr.R;

/**
 * Sends a test message through Gmail with the picked account's token off the main thread, to the
 * recipient of the settings or else to the account itself; keeps it as the Gmail sending's last
 * result and hands the outcome to the callback.
 */
public class EmailTestTask {
    private final Activity activity;
    private final TestCallback callback;

    public EmailTestTask(Activity activity, TestCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void execute() {
        callback.onTestStarted();
        String subject = activity.getString(R.string.cloud_auto_email_test_subject);
        new Thread(() -> {
            GmailCredentials credentials = CloudConfigManager.getGmailCredentials();
            String to = TextUtils.isEmpty(credentials.toAddress) ? credentials.accountName : credentials.toAddress;
            EmailResult result = EmailServiceRegistry.sendWithToken(credentials.host, credentials.accountName, credentials.token, to, subject, subject);
            AppPreferences preferences = AppPreferences.getInstance(activity);
            preferences.setInt(AppPreferences.CloudPreferenceKeys.GMAIL_OAUTH_LAST_EMAIL_RESULT, result.getResultCode().getCode());
            preferences.putString(AppPreferences.CloudPreferenceKeys.GMAIL_OAUTH_LAST_EMAIL_RESULT_DATA, result.getMessage());
            activity.runOnUiThread(() -> callback.onTestFinished(result.getResultCode() == EmailResult.ResultCode.SUCCESS));
        }).start();
    }
}
