package com.ixvevex.cloud;

import android.text.TextUtils;

/** The Dropbox account link: linked while an access token from Dropbox's sign-in is stored. */
public class DropboxClient {
    public static final String ACCESS_TOKEN = "DROPBOX_ACCESS_TOKEN";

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

    public void setAccessToken(String accessToken) {
        AppPreferences.getInstance(CloudConfigManager.getContext()).putString(ACCESS_TOKEN, accessToken);
    }
}
