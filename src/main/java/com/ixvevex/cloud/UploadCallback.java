package com.ixvevex.cloud;

/** Hears a batch upload on the main thread. */
public interface UploadCallback<T> {
    void onStart();

    void onError(EmailResult.ResultCode resultCode);

    void onProgress(UploadProgress uploadProgress);

    void onComplete();

    void onCancel();
}
