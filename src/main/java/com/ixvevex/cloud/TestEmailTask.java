package com.ixvevex.cloud;

import android.app.Activity;

import com.ixvevex.asr.R;

/**
 * Sends a test message with the automatic e-mail's settings off the main thread, keeps it as the
 * last result (LAST_EMAIL_RESULT and its message) and hands the outcome to the callback.
 * {@link EmailTestTask} runs the same way for Gmail.
 */
public class TestEmailTask {
    private final Activity activity;
    private final TestEmailCallback callback;
    private final String resultKey;
    private final String resultDataKey;

    public TestEmailTask(Activity activity, TestEmailCallback callback) {
        this(activity, callback, AppPreferences.CloudPreferenceKeys.LAST_EMAIL_RESULT, AppPreferences.CloudPreferenceKeys.LAST_EMAIL_RESULT_DATA);
    }

    TestEmailTask(Activity activity, TestEmailCallback callback, String resultKey, String resultDataKey) {
        this.activity = activity;
        this.callback = callback;
        this.resultKey = resultKey;
        this.resultDataKey = resultDataKey;
    }

    public void execute() {
        onTestStarted();
        String subject = activity.getString(R.string.cloud_auto_email_test_subject);
        new Thread(() -> {
            EmailResult result = send(subject);
            AppPreferences preferences = AppPreferences.getInstance(activity);
            preferences.setInt(resultKey, result.getResultCode().getCode());
            preferences.putString(resultDataKey, result.getMessage());
            activity.runOnUiThread(() -> onTestFinished(result.getResultCode()));
        }).start();
    }

    EmailResult send(String subject) {
        AutoEmailSettings settings = CloudConfigManager.getAutoEmailSettings();
        return EmailServiceRegistry.send(settings.host, settings.username, settings.password, subject, subject, null, null);
    }

    void onTestStarted() {
        callback.onTestStarted();
    }

    void onTestFinished(EmailResult.ResultCode result) {
        callback.onTestFinished(result);
    }
}
