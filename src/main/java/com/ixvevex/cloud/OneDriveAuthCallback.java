package com.ixvevex.cloud;

import android.widget.Toast;

import com.ixvevex.asr.R;
import com.ixvevex.cloud.settings.OneDriveFragment;

/** Ends a failed OneDrive sign-in on its settings screen: the switch goes back off. */
public class OneDriveAuthCallback {
    private final OneDriveFragment fragment;

    public OneDriveAuthCallback(OneDriveFragment fragment) {
        this.fragment = fragment;
    }

    public void onAuthFailed() {
        OneDriveFragment.getLinkPreference(fragment).setChecked(false);
        fragment.setCloudLinked(CloudServiceType.ONEDRIVE, false);
        Toast.makeText(fragment.getActivity(), R.string.cloud_connection_error, Toast.LENGTH_SHORT).show();
    }
}
