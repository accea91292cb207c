// Stand-in for the OneDrive SDK's client (com.onedrive.sdk, not served): the signed-in account's
// token and the address of the drive's API, which it calls over HTTP.
package com.ixvevex.cloud.onedrive;

public class OneDriveClient {
    final String apiUrl;
    final String accessToken;

    public OneDriveClient(String apiUrl, String accessToken) {
        this.apiUrl = apiUrl;
        this.accessToken = accessToken;
    }
}
