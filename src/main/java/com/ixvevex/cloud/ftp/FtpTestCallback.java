package com.ixvevex.cloud.ftp;

import android.preference.Preference;

import com.ixvevex.asr.R;
import com.ixvevex.cloud.EmailResult;
import com.ixvevex.cloud.settings.FTPFragment;

/** Shows an FTP test's progress and result on the fragment's test entry. */
public class FtpTestCallback {
    private final FTPFragment fragment;

    public FtpTestCallback(FTPFragment fragment) {
        this.fragment = fragment;
    }

    public void onTestStarted() {
        Preference test = FTPFragment.getTestPreference(fragment);
        test.setEnabled(false);
        test.setTitle(R.string.cloud_please_wait);
    }

    public void onTestFinished(EmailResult.ResultCode result) {
        Preference test = FTPFragment.getTestPreference(fragment);
        test.setEnabled(true);
        test.setTitle(result == EmailResult.ResultCode.SUCCESS ? R.string.cloud_connected
                : result == EmailResult.ResultCode.MISCONFIGURED ? R.string.cloud_credential_error : R.string.cloud_connection_error);
    }
}
