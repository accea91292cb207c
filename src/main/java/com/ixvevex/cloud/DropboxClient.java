package com.ixvevex.cloud;

import android.text.TextUtils;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.ixvevex.asr.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The Dropbox account link: linked while an access token from Dropbox's sign-in is stored. Its
 * client talks to Dropbox's servers, or sends each request, with its path, to the address
 * (scheme://host:port) in the setting DROPBOX_API_URL.
 */
public class DropboxClient {
    public static final String ACCESS_TOKEN = "DROPBOX_ACCESS_TOKEN";
    public static final String API_URL = "DROPBOX_API_URL";
    private static final OkHttpClient http = OkHttp3Requestor.defaultOkHttpClient();

    private static final DropboxClient instance = new DropboxClient();

    public static DropboxClient getInstance() {
        return instance;
    }

    public static boolean isLinked() {
        return !TextUtils.isEmpty(AppPreferences.getInstance(CloudConfigManager.getContext()).getString(ACCESS_TOKEN, null));
    }

    public static boolean isConnected() {
        return isLinked();
    }

    public static void unlink() {
        AppPreferences.getInstance(CloudConfigManager.getContext()).remove(ACCESS_TOKEN);
    }

    public static void disconnect() {
        unlink();
    }

    public void setAccessToken(String accessToken) {
        AppPreferences.getInstance(CloudConfigManager.getContext()).putString(ACCESS_TOKEN, accessToken);
    }

    /** The client of the linked account, or null while none is linked. */
    public DbxClientV2 getClient() {
        AppPreferences preferences = AppPreferences.getInstance(CloudConfigManager.getContext());
        String token = preferences.getString(ACCESS_TOKEN, null);
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        String address = preferences.getString(API_URL, null);
        HttpUrl to = TextUtils.isEmpty(address) ? null : HttpUrl.get(address);
        return new DbxClientV2(DbxRequestConfig.newBuilder("ASR").withHttpRequestor(new OkHttp3Requestor(http) {
            @Override
            protected void configureRequest(Request.Builder request) {
                if (to != null) {
                    request.url(request.build().url().newBuilder().scheme(to.scheme()).host(to.host()).port(to.port()).build());
                }
            }
        }).build(), token);
    }

    /** Uploads the file as /folder/remoteName; a refused token is MISCONFIGURED, other failures FAIL. */
    public EmailResult upload(File file, String remoteName, String folder) {
        EmailResult result = new EmailResult();
        DbxClientV2 client = getClient();
        if (client == null) {
            result.setResultCode(EmailResult.ResultCode.MISCONFIGURED);
            result.setResultData("Dropbox is not linked");
            return result;
        }
        try (InputStream in = new FileInputStream(file)) {
            client.files().uploadBuilder("/" + folder + "/" + remoteName).withMode(WriteMode.ADD).uploadAndFinish(in);
            result.setResultCode(EmailResult.ResultCode.SUCCESS);
        } catch (DbxException | IOException e) {
            result.setResultCode(e instanceof InvalidAccessTokenException ? EmailResult.ResultCode.MISCONFIGURED : EmailResult.ResultCode.FAIL);
            result.setResultData(String.valueOf(e.getMessage()));
        }
        return result;
    }

    public void deleteFile(String filename, String folder) {
        delete("/" + folder + "/" + filename);
    }

    public void deleteFolder(String folder) {
        delete("/" + folder);
    }

    private void delete(String path) {
        DbxClientV2 client = getClient();
        if (client == null) {
            AppUtils.getLogger().log("DropboxClient", "Could not delete " + path + ": Dropbox is not linked");
            return;
        }
        try {
            client.files().deleteV2(path);
        } catch (DbxException e) {
            AppUtils.getLogger().log("DropboxClient", "Could not delete " + path + ": " + e.getMessage());
        }
    }
}
