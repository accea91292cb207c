package com.ixvevex.asr.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.preference.PreferenceManager;

/**
 * Whether a newer version is out: the version code that the last new-version message named
 * (FCMAppInterface.handleNewVersionIcon saves it), against the installed one.
 */
public class UpdateChecker {
    private static final String NEW_VERSION_CODE = "NEW_VERSION_CODE";
    private final Context context;
    private final SharedPreferences preferences;

    public UpdateChecker(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void saveVersion(int versionCode) {
        preferences.edit().putInt(NEW_VERSION_CODE, versionCode).apply();
    }

    public boolean isUpdateAvailable() {
        try {
            long installed = PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
            return preferences.getInt(NEW_VERSION_CODE, 0) > installed;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
