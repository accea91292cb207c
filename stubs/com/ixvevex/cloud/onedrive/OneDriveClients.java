// Stand-in for the OneDrive SDK's client factory and sign-in configuration (com.onedrive.sdk,
// not served): the client is made from the settings, where the sign-in leaves its token, and
// talks to OneDrive's API or to the address in the setting ONE_DRIVE_API_URL.
package com.ixvevex.cloud.onedrive;

import android.content.Context;
import android.preference.PreferenceManager;

public class OneDriveClients {
    public static final String ACCESS_TOKEN = "ONE_DRIVE_ACCESS_TOKEN";
    public static final String API_URL = "ONE_DRIVE_API_URL";

    /** The sign-in settings; the sign-in can't be reached here, so it holds none. */
    public static class AuthConfig {
    }

    public static AuthConfig getAuthConfig() {
        return new AuthConfig();
    }

    public static OneDriveClient create(Context context) {
        android.content.SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return new OneDriveClient(settings.getString(API_URL, "https://graph.microsoft.com/v1.0/"), settings.getString(ACCESS_TOKEN, ""));
    }

    public static OneDriveClient createClient(Context context) {
        return create(context);
    }
}
