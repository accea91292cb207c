package com.ixvevex.cloud;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads to the WebDAV server of the settings over HTTP with basic authentication: PROPFIND to
 * connect, MKCOL for each part of the cloud folder, PUT for a file, DELETE to clean up. A refused
 * login is MISCONFIGURED, other failures FAIL. Outside queue mode a one-file upload reports its own
 * result.
 */
public class WebDavClient {
    private static final OkHttpClient client = new OkHttpClient();
    private final WebDavConfig config;
    private final String folder;
    private boolean queueMode;

    public WebDavClient(WebDavConfig config, String defaultFolder, String cloudFolder) {
        this.config = config;
        this.folder = new FolderNameHelper(TextUtils.isEmpty(cloudFolder) ? defaultFolder : cloudFolder).getFolderName();
    }

    public void setQueueMode(boolean queueMode) {
        this.queueMode = queueMode;
    }

    private HttpUrl url(String path) {
        HttpUrl base = HttpUrl.parse(config.url == null ? "" : config.url);
        return base == null ? null : base.newBuilder().addPathSegments(path).build();
    }

    private int send(String method, HttpUrl url, RequestBody body) throws IOException {
        if (url == null) {
            return 403;
        }
        Request.Builder request = new Request.Builder().url(url).method(method, body)
                .header("Authorization", Credentials.basic(config.username, config.password));
        if (method.equals("PROPFIND")) {
            request.header("Depth", "0");
        }
        try (Response response = client.newCall(request.build()).execute()) {
            return response.code();
        }
    }

    /** The error of the last connect that reached no server; null when the server answered. */
    public IOException connectError;

    public boolean connect() {
        HttpUrl base = url("");
        connectError = null;
        try {
            return base != null && config.isConfigured() && send("PROPFIND", base, RequestBody.create(new byte[0])) / 100 == 2;
        } catch (IOException e) {
            connectError = e;
            return false;
        }
    }

    /** Makes each missing part of the cloud folder; a part that is there answers 405. */
    boolean makeFolder() throws IOException {
        return makeFolder(folder);
    }

    private boolean makeFolder(String target) throws IOException {
        String path = "";
        for (String part : target.split("/")) {
            path = path.isEmpty() ? part : path + "/" + part;
            int code = send("MKCOL", url(path), null);
            if (code / 100 != 2 && code != 405) {
                return false;
            }
        }
        return true;
    }

    public EmailResult upload(UploadJob job) {
        EmailResult result = new EmailResult();
        try {
            String folderPath = TextUtils.isEmpty(job.getBaseFolder()) ? folder : folder + "/" + job.getBaseFolder();
            int code = makeFolder(folderPath) ? send("PUT", url(folderPath + "/" + job.getRemoteName()),
                    RequestBody.create(job.getFile(), MediaType.parse("application/octet-stream"))) : 403;
            result.setResultCode(code / 100 == 2 ? EmailResult.ResultCode.SUCCESS
                    : code == 401 || code == 403 ? EmailResult.ResultCode.MISCONFIGURED : EmailResult.ResultCode.FAIL);
            result.setResultData(String.valueOf(code));
        } catch (IOException e) {
            result.setResultCode(EmailResult.ResultCode.FAIL);
            result.setResultData(String.valueOf(e.getMessage()));
        }
        return result;
    }

    public void uploadFile(String path) {
        File file = new File(path);
        EmailResult result = upload(new UploadJob(file));
        if (!queueMode) {
            CloudConfigManager.sendResult(CloudConfigManager.getContext(), result.getResultCode(), file, CloudServiceType.WEBDAV);
        }
    }

    /** Deletes one file from the cloud folder. */
    public void delete(String name) {
        try {
            send("DELETE", url(folder + "/" + name), null);
        } catch (IOException ignored) {
        }
    }

    /** Deletes the cloud folder with the recordings in it. */
    public void cleanUp() {
        try {
            send("DELETE", url(folder + "/"), null);
        } catch (IOException ignored) {
        }
    }
}
