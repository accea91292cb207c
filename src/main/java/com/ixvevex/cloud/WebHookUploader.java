package com.ixvevex.cloud;

import java.io.File;
import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts one recording to the web hook as multipart form data: the file under "file" and its name
 * under "name". A 2xx answer is SUCCESS, an unusable URL MISCONFIGURED, anything else FAIL; the
 * answer's body is the result's data.
 */
public class WebHookUploader {
    private static final OkHttpClient client = new OkHttpClient();
    private final WebHookConfig config;
    private final String path;

    public WebHookUploader(WebHookConfig config, String path) {
        this.config = config;
        this.path = path;
    }

    public EmailResult upload() {
        File file = new File(path);
        return post(config, new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("name", file.getName())
                .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.parse("application/octet-stream")))
                .build());
    }

    public static EmailResult post(WebHookConfig config, RequestBody body) {
        EmailResult result = new EmailResult();
        HttpUrl url = HttpUrl.parse(config.url == null ? "" : config.url);
        if (url == null) {
            result.setResultCode(EmailResult.ResultCode.MISCONFIGURED);
            return result;
        }
        try (Response response = client.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            result.setResultCode(response.isSuccessful() ? EmailResult.ResultCode.SUCCESS : EmailResult.ResultCode.FAIL);
            result.setResultData(response.code() + " " + response.body().string());
        } catch (IOException e) {
            result.setResultCode(EmailResult.ResultCode.FAIL);
            result.setResultData(String.valueOf(e.getMessage()));
        }
        return result;
    }
}
