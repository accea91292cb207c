package com.ixvevex.cloud;

/** One file's result in an upload task. */
public class UploadResult {
    private final CloudFile cloudFile;
    private final EmailResult result = new EmailResult();

    public UploadResult(CloudFile cloudFile, EmailResult.ResultCode code) {
        this.cloudFile = cloudFile;
        result.setResultCode(code);
    }

    public CloudFile getCloudFile() {
        return cloudFile;
    }

    public EmailResult getResult() {
        return result;
    }
}
