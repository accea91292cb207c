package com.ixvevex.cloud;

import android.app.Activity;
import android.text.TextUtils;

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
        GmailCredentials credentials = CloudConfigManager.getGmailCredentials();
        String to = TextUtils.isEmpty(credentials.toAddress) ? credentials.accountName : credentials.toAddress;
        return EmailServiceRegistry.sendWithToken(credentials.host, credentials.accountName, credentials.token, to, subject, subject);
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
