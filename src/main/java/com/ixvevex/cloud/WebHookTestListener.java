package com.ixvevex.cloud;

import com.ixvevex.asr.R;
import com.ixvevex.cloud.settings.WebHookFragment;

/** Shows a web hook test on its settings screen, then the answer the hook gave. */
public class WebHookTestListener {
    private final WebHookFragment fragment;

    public WebHookTestListener(WebHookFragment fragment) {
        this.fragment = fragment;
    }

    public void onTestStarted() {
        fragment.testPreference.setEnabled(false);
        fragment.testPreference.setTitle(R.string.cloud_please_wait);
    }

    public void onTestFinished(EmailResult.ResultCode result) {
        fragment.testPreference.setEnabled(true);
        fragment.testPreference.setTitle(result == EmailResult.ResultCode.SUCCESS ? R.string.cloud_connected : R.string.cloud_connection_error);
        if (fragment.isAdded()) {
            fragment.buildTestResultDialog();
        }
    }
}
