package com.ixvevex.asr.commons;

import android.content.Context;
import android.provider.Settings;

/** The app's permission checks. */
public class PermissionChecker {

    private static final PermissionChecker instance = new PermissionChecker();

    public static PermissionChecker getInstance() {
        return instance;
    }

    /** "Display over other apps" (Android 6 and later). */
    public boolean hasOverlayPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }
}
