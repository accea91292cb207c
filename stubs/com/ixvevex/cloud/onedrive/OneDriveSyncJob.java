// Stand-in for the OneDrive SDK's upload session (com.onedrive.sdk, not served): with no
// account signed in there is nothing to send.
package com.ixvevex.cloud.onedrive;

public class OneDriveSyncJob {

    public OneDriveSyncJob(OneDriveClient client) {
    }

    public void start() {
    }
}
