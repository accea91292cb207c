package com.ixvevex.cloud;

import android.app.Activity;

/**
 * Sends a test message through Gmail with the picked account's token off the main thread, to the
 * recipient of the settings or else to the account itself; keeps it as the Gmail sending's last
 * result and hands the outcome to the callback.
 */
public class EmailTestTask extends TestEmailTask {
    private final TestCallback callback;

    public EmailTestTask(Activity activity, TestCallback callback) {
        super(activity, null, AppPreferences.CloudPreferenceKeys.GMAIL_OAUTH_LAST_EMAIL_RESULT, AppPreferences.CloudPreferenceKeys.GMAIL_OAUTH_LAST_EMAIL_RESULT_DATA);
        this.callback = callback;
    }

    @Override
    EmailResult send(String subject) {
        return EmailServiceRegistry.sendWithToken(CloudConfigManager.getGmailCredentials(), subject, subject, null, null);
    }

    @Override
    void onTestStarted() {
        callback.onTestStarted();
    }

    @Override
    void onTestFinished(EmailResult.ResultCode result) {
        callback.onTestFinished(result == EmailResult.ResultCode.SUCCESS);
    }
}
