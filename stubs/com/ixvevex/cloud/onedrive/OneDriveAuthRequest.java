// Stand-in for the OneDrive SDK's interactive sign-in (com.onedrive.sdk, not served): the
// sign-in service can't be reached here, so every sign-in fails.
package com.ixvevex.cloud.onedrive;

import android.app.Activity;

import com.ixvevex.cloud.OneDriveAuthCallback;

public class OneDriveAuthRequest {

    public static class OneDriveAuthBuilder {
        public OneDriveAuthBuilder setAuthConfig(OneDriveClients.AuthConfig config) {
            return this;
        }

        public void authenticate(Activity activity, OneDriveAuthCallback callback) {
            callback.onAuthFailed();
        }
    }
}
