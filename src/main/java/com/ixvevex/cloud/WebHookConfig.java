package com.ixvevex.cloud;

import android.text.TextUtils;

/** The web hook the settings name: the URL each recording is posted to. */
public class WebHookConfig extends CloudServerConfig {

    public boolean isConfigured() {
        return !TextUtils.isEmpty(url);
    }
}
