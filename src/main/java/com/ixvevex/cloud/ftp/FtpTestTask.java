package com.ixvevex.cloud.ftp;

import android.os.Handler;
import android.os.Looper;

import com.ixvevex.cloud.EmailResult;
import com.ixvevex.cloud.FtpCloudClient;
import com.ixvevex.cloud.FtpConfig;

/** Tries the FTP settings off the main thread: log in and enter (or make) the folder. */
public class FtpTestTask {
    private final FtpConfig config;
    private final String defaultFolder;
    private final String folder;
    private final FtpTestCallback callback;

    public FtpTestTask(FtpConfig config, String defaultFolder, String folder, FtpTestCallback callback) {
        this.config = config;
        this.defaultFolder = defaultFolder;
        this.folder = folder;
        this.callback = callback;
    }

    public void execute() {
        callback.onTestStarted();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            FtpCloudClient client = new FtpCloudClient(config, defaultFolder, folder);
            EmailResult.ResultCode result = client.connect();
            if (result == EmailResult.ResultCode.SUCCESS) {
                if (!client.changeFolder()) {
                    result = EmailResult.ResultCode.MISCONFIGURED;
                }
                client.disconnect();
            }
            EmailResult.ResultCode finalResult = result;
            main.post(() -> callback.onTestFinished(finalResult));
        }).start();
    }
}
