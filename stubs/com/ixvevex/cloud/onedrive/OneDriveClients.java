// Stand-in for the OneDrive SDK's client factory and sign-in configuration (com.onedrive.sdk,
// not served).
package com.ixvevex.cloud.onedrive;

import android.content.Context;

public class OneDriveClients {

    /** The sign-in settings; the sign-in can't be reached here, so it holds none. */
    public static class AuthConfig {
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
