// Stand-in for the OneDrive SDK's client factory and sign-in configuration (com.onedrive.sdk,
// not served).
package com.ixvevex.cloud.onedrive;

import android.content.Context;

public class OneDriveClients {

    /** The sign-in settings: the app's client id and the scopes it asks for. */
    public static class AuthConfig {
        public final String clientId = "YOUR_ONEDRIVE_CLIENT_ID";
        public final String[] scopes = {"onedrive.readwrite", "offline_access"};
    }

    public static AuthConfig getAuthConfig() {
        return new AuthConfig();
    }

    public static OneDriveClient create(Context context) {
        return new OneDriveClient();
    }

    public static OneDriveClient createClient(Context context) {
        return create(context);
    }
}
