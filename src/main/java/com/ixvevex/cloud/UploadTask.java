package com.ixvevex.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.drive.DriveId;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Uploads files into the cloud folder (made where missing) under the picked Drive folder, or the
 * Drive's root, through Drive's REST API with the OAuth token of the account signed in for Drive.
 * Each file's result reaches the listener; the first failure ends the task with the files left
 * (the client counts as disconnected when no account or token can be had).
 */
public class UploadTask implements Runnable {
    final Executor executor;
    private final CloudService service;
    private final List<CloudFile> files;
    private final DriveId rootFolderId;
    private final String folder;
    private final boolean cleanFirst;
    private final TaskListener<UploadResult> listener;

    public UploadTask(CloudService service, List<CloudFile> files, DriveId rootFolderId, String defaultFolder, String folder, boolean cleanFirst, Executor executor, TaskListener<UploadResult> listener) {
        this.service = service;
        this.files = files;
        this.rootFolderId = rootFolderId;
        this.folder = TextUtils.isEmpty(folder) ? defaultFolder : folder;
        this.cleanFirst = cleanFirst;
        this.executor = executor;
        this.listener = listener;
    }

    /** The Drive account's token from the device's accounts, or null when it has none. */
    public static String token(Context context) {
        String account = AppPreferences.getInstance(context).getString(AppPreferences.CloudPreferenceKeys.GOOGLE_DRIVE_ACCOUNTNAME, "");
        try {
            return TextUtils.isEmpty(account) ? null : AccountManager.get(context).blockingGetAuthToken(new Account(account, "com.google"), "oauth2:" + DriveScopes.DRIVE_FILE, true);
        } catch (Exception e) {
            return null;
        }
    }

    /** Drive's REST client, at Drive's address or the one in the setting GOOGLE_DRIVE_API_URL. */
    public static Drive drive(Context context, String token) {
        String url = AppPreferences.getInstance(context).getString(AppPreferences.CloudPreferenceKeys.GOOGLE_DRIVE_API_URL, Drive.DEFAULT_ROOT_URL);
        return new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), request -> request.getHeaders().setAuthorization("Bearer " + token))
                .setRootUrl(url).setApplicationName("ASR").build();
    }

    public static String findFolder(Drive drive, String parent, String name) throws IOException {
        String query = "mimeType='application/vnd.google-apps.folder' and name='" + name.replace("'", "\\'") + "' and '" + parent + "' in parents and trashed=false";
        List<File> found = drive.files().list().setQ(query).execute().getFiles();
        return found == null || found.isEmpty() ? null : found.get(0).getId();
    }

    @Override
    public void run() {
        listener.onStart(null);
        List<CloudFile> left = new ArrayList<>(files);
        String token = token(service.context);
        if (token == null) {
            listener.onResult(new UploadResult(left.get(0), EmailResult.ResultCode.MISCONFIGURED));
            listener.onConnectionFailed(left, true);
            return;
        }
        try {
            Drive drive = drive(service.context, token);
            String parent = rootFolderId == null ? "root" : rootFolderId.getResourceId();
            if (cleanFirst) {
                String old = parent;
                for (String part : folder.split("/")) {
                    old = old == null ? null : findFolder(drive, old, part);
                }
                if (old != null) {
                    drive.files().delete(old).execute();
                }
            }
            for (String part : folder.split("/")) {
                String id = findFolder(drive, parent, part);
                parent = id != null ? id : drive.files().create(new File().setName(part).setMimeType("application/vnd.google-apps.folder")
                        .setParents(Collections.singletonList(parent))).execute().getId();
            }
            UploadResult result = null;
            for (CloudFile file : files) {
                File metadata = new File().setName(file.getRemoteName()).setParents(Collections.singletonList(parent));
                drive.files().create(metadata, new FileContent(null, file.getFile())).execute();
                result = new UploadResult(file, EmailResult.ResultCode.SUCCESS);
                listener.onResult(result);
                left.remove(file);
            }
            listener.onSuccess(result);
        } catch (IOException e) {
            // An expired token is dropped, so the next try gets a fresh one.
            if (e instanceof HttpResponseException && ((HttpResponseException) e).getStatusCode() == 401) {
                AccountManager.get(service.context).invalidateAuthToken("com.google", token);
            }
            listener.onResult(new UploadResult(left.get(0), EmailResult.ResultCode.FAIL));
            listener.onConnectionFailed(left, false);
        }
    }
}
