package com.ixvevex.cloud;

import android.preference.Preference;

import com.ixvevex.asr.R;
import com.ixvevex.cloud.settings.AutoEmailFragment;

/** Shows a test e-mail's progress and result on the automatic e-mail's settings. */
public class TestEmailCallback {
    private final AutoEmailFragment fragment;

    public TestEmailCallback(AutoEmailFragment fragment) {
        this.fragment = fragment;
    }

    public void onTestStarted() {
        Preference test = AutoEmailFragment.getTestPreference(fragment);
        test.setEnabled(false);
        test.setTitle(R.string.cloud_please_wait);
    }

    public void onTestFinished(EmailResult.ResultCode result) {
        Preference test = AutoEmailFragment.getTestPreference(fragment);
        test.setEnabled(true);
        test.setTitle(result == EmailResult.ResultCode.SUCCESS ? R.string.cloud_connected
                : result == EmailResult.ResultCode.MISCONFIGURED ? R.string.cloud_credential_error : R.string.cloud_connection_error);
        if (fragment.isAdded()) {
            fragment.refreshSendSwitch();
        }
    }
}
