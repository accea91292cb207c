package com.ixvevex.cloud;

/** Shows a batch upload's error on the main thread. */
public class ErrorToastRunnable implements Runnable {
    private final CloudPendingUploadsActivity.ManualUploadCallback callback;
    private final EmailResult.ResultCode resultCode;

    public ErrorToastRunnable(CloudPendingUploadsActivity.ManualUploadCallback callback, EmailResult.ResultCode resultCode) {
        this.callback = callback;
        this.resultCode = resultCode;
    }

    @Override
    public void run() {
        callback.showErrorToast(resultCode);
    }
}
