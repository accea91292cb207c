package com.ixvevex.cloud;

import android.app.Activity;

import com.ixvevex.asr.R;

/**
 * Sends a test message with the automatic e-mail's settings off the main thread, keeps it as the
 * last result (LAST_EMAIL_RESULT and its message) and hands the outcome to the callback.
 */
public class TestEmailTask {
    private final Activity activity;
    private final TestEmailCallback callback;

    public TestEmailTask(Activity activity, TestEmailCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void execute() {
        callback.onTestStarted();
        String subject = activity.getString(R.string.cloud_auto_email_test_subject);
        new Thread(() -> {
            AutoEmailSettings settings = CloudConfigManager.getAutoEmailSettings();
            EmailResult result = EmailServiceRegistry.send(settings.host, settings.username, settings.password, subject, subject, null, null);
            AppPreferences preferences = AppPreferences.getInstance(activity);
            preferences.setInt(AppPreferences.CloudPreferenceKeys.LAST_EMAIL_RESULT, result.getResultCode().getCode());
            preferences.putString(AppPreferences.CloudPreferenceKeys.LAST_EMAIL_RESULT_DATA, result.getMessage());
            activity.runOnUiThread(() -> callback.onTestFinished(result.getResultCode()));
        }).start();
    }
}
