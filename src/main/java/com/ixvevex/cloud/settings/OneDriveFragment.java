/*
 * Runs the OneDrive settings screen, which covers the link switch, the upload folder name, pending
 * uploads and re-sync. Turning the switch on starts OneDriveAuthRequest authentication with an
 * OneDriveAuthCallback that wraps this fragment. Turning it off clears the linked state and queues
 * OneDriveTasks.SYNC on the background executor. Folder name edits are normalised in onKeyChanged
 * and shown by setCloudFolderSummary, which onResume also runs.
 */
package com.ixvevex.cloud.settings;

import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixvevex.asr.App;
import com.ixvevex.asr.R;
import com.ixvevex.cloud.CloudPendingUploadsActivity;

import com.ixvevex.asr.debug.Logger;
import com.ixvevex.cloud.AppContext;
import com.ixvevex.cloud.AppPreferences;
import com.ixvevex.cloud.CloudServiceType;
import com.ixvevex.cloud.DropboxSync;
import com.ixvevex.cloud.FolderNameHelper;
import com.ixvevex.cloud.OneDriveAuthCallback;
import com.ixvevex.cloud.onedrive.OneDriveAuthRequest;
import com.ixvevex.cloud.onedrive.OneDriveClients;
import com.ixvevex.cloud.onedrive.OneDriveSyncJob;
import com.ixvevex.cloud.onedrive.OneDriveTasks;

public class OneDriveFragment extends BaseSettingsFragment {
    public EditTextPreference cloudFolderPreference;
    public SwitchPreference linkPreference;
    public Preference reSyncPreference;
    public Preference pendingUploadsPreference;


    /**
     * Returns the fragment's switch, which stays null until onCreate has run.
     */
    public static SwitchPreference getLinkPreference(OneDriveFragment fragment) {
        return fragment.linkPreference;
    }

    /**
     * Builds a client from the application context and starts a sync job; any exception, including
     * one from client creation, is caught and printed, so the caller never sees the failure.
     */
    public static void startOneDriveSync() {
        try {
            OneDriveSyncJob syncJob = new OneDriveSyncJob(OneDriveClients.createClient(App.getAppContext()));
            syncJob.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onKeyChanged(String key) {
        if (key.equals("ONE_DRIVE_CLOUD_FOLDER")) {
            beginPreferenceUpdate();
            String text = cloudFolderPreference.getText();
            // An emptied folder name falls back to "ASRRecordings", and onCloudFolderChanged runs
            // after the update block closes.
            if (TextUtils.isEmpty(text)) {
                cloudFolderPreference.setText("ASRRecordings");
            }
            setCloudFolderSummary();
            endPreferenceUpdate();
            onCloudFolderChanged();
        }
        if (key.equals("ONE_DRIVE_LINK_NEW")) {
            beginPreferenceUpdate();
            if (linkPreference.isChecked()) {
                // When cloud use is not allowed, the switch is put back off and onCloudUnavailable
                // is called instead of authenticating.
                if (AppContext.canUseCloud()) {
                    OneDriveAuthRequest.OneDriveAuthBuilder b = new OneDriveAuthRequest.OneDriveAuthBuilder();
                    b.setAuthConfig(OneDriveClients.getAuthConfig());
                    b.authenticate(getActivity(), new OneDriveAuthCallback(this));
                } else {
                    linkPreference.setChecked(false);
                    onCloudUnavailable();
                }
            } else {
                //disconnected OneDrive
                Toast.makeText(getActivity(), R.string.cloud_disconnected, Toast.LENGTH_SHORT).show();
                // Unlike the Google Drive screen, unlinking here leaves the stored folder name
                // alone, and afterwards it queues the SYNC task on the background executor.
                setCloudLinked(CloudServiceType.ONEDRIVE, false);
                App app = (App) App.getInstance();
                app.getExecutors().getBackgroundExecutor().execute(OneDriveTasks.SYNC);
            }
            endPreferenceUpdate();
        }
    }

    @Override
    public boolean onPreferenceClicked(Preference preference) {

        // Separate checks that always return true; the link switch is handled through
        // onKeyChanged, not here.
        if (preference == pendingUploadsPreference) {
            startActivity(CloudPendingUploadsActivity.createIntent(getActivity(), CloudServiceType.ONEDRIVE));
        }
        if (preference == reSyncPreference) {
            requestReSync();
        }
        return true;

    }

    @Override
    public void onReSync() {
        DropboxSync.reSyncOneDrive(getActivity(), true, false);
        // Disables the re-sync preference after starting, so repeated taps are ignored while the
        // screen stays open.
        reSyncPreference.setEnabled(false);
        Toast.makeText(getActivity(), R.string.cloud_re_sync_started, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the stored folder name, which defaults to "ASRRecordings", and uses FolderNameHelper
     * for the preference title and for the text written back into the edit box.
     */
    public final void setCloudFolderSummary() {
        String defaultCouldFolderName = "ASRRecordings";
        String customisedCloudFolderName = AppPreferences.getInstance(AppContext.get()).getString(AppPreferences.CloudPreferenceKeys.ONE_DRIVE_CLOUD_FOLDER, defaultCouldFolderName);
        if (Logger.debugEnabled) {
            Logger.get().log("OneDriveFragment", "defaultCouldFolderName: " + defaultCouldFolderName + ", customisedCloudFolderName:" + customisedCloudFolderName);
        }
        FolderNameHelper folderNameHelper = new FolderNameHelper(customisedCloudFolderName);
        cloudFolderPreference.setTitle(folderNameHelper.getDisplayName());
        cloudFolderPreference.setDialogMessage(dialogMessage);
        cloudFolderPreference.setText(folderNameHelper.getFolderName());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be inflated before the findPreference lookups below, and the casts
        // depend on the XML types.
        addPreferencesFromResource(R.xml.cloud_new_pref_onedrive);
        getActivity().setTitle(R.string.cloud_one_drive);
        linkPreference = (SwitchPreference) findPreference("ONE_DRIVE_LINK_NEW");
        linkPreference.setOnPreferenceClickListener(this);
        reSyncPreference = findPreference("RE_SYNC_TO_ONE_DRIVE");
        reSyncPreference.setOnPreferenceClickListener(this);

        cloudFolderPreference = (EditTextPreference) findPreference("ONE_DRIVE_CLOUD_FOLDER");

        pendingUploadsPreference = findPreference("ONE_DRIVE_PENDING_UPLOADS");
        pendingUploadsPreference.setOnPreferenceClickListener(this);


        // On API 26 and later the upload-notification preference is removed from the
        // other-settings category.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PreferenceCategory categoryOtherSettings = (PreferenceCategory) findPreference("ONE_DRIVE_PREFERENCE_OTHER_SETTINGS");
            categoryOtherSettings.removePreference(findPreference("ONE_DRIVE_UPLOAD_NOTIFICATION"));
        }


    }

    @Override
    public void onResume() {
        // Refreshes the folder title and text each time the screen resumes.
        super.onResume();
        beginPreferenceUpdate();
        setCloudFolderSummary();
        endPreferenceUpdate();
    }
}
