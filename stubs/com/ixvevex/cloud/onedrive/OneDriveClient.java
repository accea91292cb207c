// Stand-in for the OneDrive SDK's client (com.onedrive.sdk, not served): no OneDrive account
// can be signed in here.
package com.ixvevex.cloud.onedrive;

public class OneDriveClient {
}
