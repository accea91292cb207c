package com.ixvevex.cloud;

import android.text.TextUtils;

/** The WebDAV server the settings name: its URL, user and password. */
public class WebDavConfig extends CloudServerConfig {
    public String password;

    public boolean isConfigured() {
        return !TextUtils.isEmpty(url) && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
    }
}
