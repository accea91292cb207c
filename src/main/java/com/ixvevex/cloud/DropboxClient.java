package com.ixvevex.cloud;

import android.text.TextUtils;

/** The Dropbox account link: linked while an access token from Dropbox's sign-in is stored. */
public class DropboxClient {
    public static final String ACCESS_TOKEN = "DROPBOX_ACCESS_TOKEN";

    public static boolean isLinked() {
        return !TextUtils.isEmpty(AppPreferences.getInstance(CloudConfigManager.getContext()).getString(ACCESS_TOKEN, null));
    }
}
