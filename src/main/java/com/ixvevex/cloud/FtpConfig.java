package com.ixvevex.cloud;

import android.text.TextUtils;

/** The FTP server the settings name: protocol (FTP, FTPS or FTPES), address, user and password. */
public class FtpConfig extends CloudServerConfig {
    public String protocol;
    public String password;

    public boolean isConfigured() {
        return !TextUtils.isEmpty(serverAddress) && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
    }
}
