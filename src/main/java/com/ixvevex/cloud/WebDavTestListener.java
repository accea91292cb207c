package com.ixvevex.cloud;

import com.ixvevex.asr.R;
import com.ixvevex.cloud.settings.WebDavFragment;

/** Shows a WebDAV test's progress and result on the fragment's test entry. */
public class WebDavTestListener {
    private final WebDavFragment fragment;

    public WebDavTestListener(WebDavFragment fragment) {
        this.fragment = fragment;
    }

    public void onTestStarted() {
        fragment.testPreference.setEnabled(false);
        fragment.testPreference.setTitle(R.string.cloud_please_wait);
    }

    public void onTestFinished(EmailResult.ResultCode result) {
        fragment.testPreference.setEnabled(true);
        fragment.testPreference.setTitle(result == EmailResult.ResultCode.SUCCESS ? R.string.cloud_connected
                : result == EmailResult.ResultCode.MISCONFIGURED ? R.string.cloud_credential_error : R.string.cloud_connection_error);
    }
}
