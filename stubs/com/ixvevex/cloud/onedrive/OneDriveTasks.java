// Stand-in for the OneDrive SDK's sign-out (com.onedrive.sdk, not served): with no account
// signed in there is nothing to sign out of.
package com.ixvevex.cloud.onedrive;

public class OneDriveTasks {
    public static final Runnable SYNC = () -> {
    };
}
