/*
 * Stand-in for the app store's update check: the store's in-app update service can't be had here,
 * so no newer version is ever reported and the list's "new version" menu item stays hidden.
 */
package com.ixvevex.asr.update;

import android.content.Context;

public class UpdateChecker {

    public UpdateChecker(Context context) {
    }

    public boolean isUpdateAvailable() {
        return false;
    }
}
