package com.ixvevex.cloud;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/** Tries the WebDAV settings off the main thread: log in and make (or find) the folder. */
public class WebDavTestTask {
    private final WebDavConfig config;
    private final String defaultFolder;
    private final String folder;
    private final WebDavTestListener listener;

    public WebDavTestTask(WebDavConfig config, String defaultFolder, String folder, WebDavTestListener listener) {
        this.config = config;
        this.defaultFolder = defaultFolder;
        this.folder = folder;
        this.listener = listener;
    }

    public void execute() {
        listener.onTestStarted();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            WebDavClient client = new WebDavClient(config, defaultFolder, folder);
            EmailResult.ResultCode result = EmailResult.ResultCode.MISCONFIGURED;
            try {
                if (client.connect() && client.makeFolder()) {
                    result = EmailResult.ResultCode.SUCCESS;
                } else if (client.connectError != null) {
                    result = EmailResult.ResultCode.FAIL;
                }
            } catch (IOException e) {
                result = EmailResult.ResultCode.FAIL;
            }
            EmailResult.ResultCode finalResult = result;
            main.post(() -> listener.onTestFinished(finalResult));
        }).start();
    }
}
