// Stand-in for the OneDrive SDK's upload session (com.onedrive.sdk, not served): puts each file
// into the drive's folder by its path and deletes the cloud folder to clean up, as Microsoft
// Graph's drive calls do, with the client's token.
package com.ixvevex.cloud.onedrive;

import android.text.TextUtils;

import com.ixvevex.cloud.AppPreferences;
import com.ixvevex.cloud.CloudConfigManager;
import com.ixvevex.cloud.EmailResult;
import com.ixvevex.cloud.FolderNameHelper;
import com.ixvevex.cloud.UploadJob;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OneDriveSyncJob {
    private static final OkHttpClient http = new OkHttpClient();
    private final OneDriveClient client;

    public OneDriveSyncJob(OneDriveClient client) {
        this.client = client;
    }

    public void start() {
    }

    private int send(String method, String path, RequestBody body) throws IOException {
        HttpUrl url = HttpUrl.get(client.apiUrl).newBuilder().addPathSegments("me/drive/root:/" + path).build();
        Request request = new Request.Builder().url(url).method(method, body).header("Authorization", "Bearer " + client.accessToken).build();
        try (Response response = http.newCall(request).execute()) {
            return response.code();
        }
    }

    /** A refused token is MISCONFIGURED, any other failure FAIL. */
    public EmailResult upload(UploadJob job, String folder) {
        EmailResult result = new EmailResult();
        String path = TextUtils.isEmpty(job.getBaseFolder()) ? folder : folder + "/" + job.getBaseFolder();
        try {
            int code = send("PUT", path + "/" + job.getRemoteName() + ":/content", RequestBody.create(job.getFile(), MediaType.get("application/octet-stream")));
            result.setResultCode(code / 100 == 2 ? EmailResult.ResultCode.SUCCESS : code == 401 ? EmailResult.ResultCode.MISCONFIGURED : EmailResult.ResultCode.FAIL);
            result.setResultData(String.valueOf(code));
        } catch (IOException e) {
            result.setResultData(String.valueOf(e.getMessage()));
        }
        return result;
    }

    /** Deletes one file of the folder. */
    public void delete(String name, String folder) {
        try {
            send("DELETE", folder + "/" + name + ":", null);
        } catch (IOException ignored) {
        }
    }

    /** Deletes the cloud folder with the recordings in it. */
    public void cleanUp() {
        String folder = AppPreferences.getInstance(CloudConfigManager.getContext()).getString(AppPreferences.CloudPreferenceKeys.ONE_DRIVE_CLOUD_FOLDER, "ASRRecordings");
        try {
            send("DELETE", new FolderNameHelper(folder).getFolderName() + ":", null);
        } catch (IOException ignored) {
        }
    }
}
