package com.ixvevex.cloud;

import com.ixvevex.cloud.settings.GoogleDriveFragment;

/** Hands the title of the picked Drive folder to the Google Drive settings. */
public class FolderLookupCallback {
    private final GoogleDriveFragment fragment;

    public FolderLookupCallback(GoogleDriveFragment fragment) {
        this.fragment = fragment;
    }

    public void onFolderFound(GoogleDriveApiHelper.FolderPickResult result) {
        fragment.onFolderPicked(result);
    }
}
