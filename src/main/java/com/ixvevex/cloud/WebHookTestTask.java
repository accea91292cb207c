package com.ixvevex.cloud;

import android.app.Activity;

import okhttp3.FormBody;

/**
 * Posts a test form (name "test") to the web hook off the main thread, keeps the answer as the
 * last test result (WEB_HOOK_TEST_RESULT) and hands the outcome to the listener.
 */
public class WebHookTestTask {
    private final Activity activity;
    private final WebHookConfig config;
    private final WebHookTestListener listener;

    public WebHookTestTask(Activity activity, WebHookConfig config, WebHookTestListener listener) {
        this.activity = activity;
        this.config = config;
        this.listener = listener;
    }

    public void execute() {
        listener.onTestStarted();
        new Thread(() -> {
            EmailResult result = WebHookUploader.post(config, new FormBody.Builder().add("name", "test").build());
            AppPreferences.getInstance(activity).putString(AppPreferences.CloudPreferenceKeys.WEB_HOOK_TEST_RESULT, result.getResultData());
            activity.runOnUiThread(() -> listener.onTestFinished(result.getResultCode()));
        }).start();
    }
}
