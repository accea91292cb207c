/*
 * Settings screen for linking Dropbox. Switching the link on starts the Dropbox OAuth2 flow and
 * sets linkRequested. When the fragment resumes, checkLinkResult reads the token and either
 * enables the service or rolls the switch back. Switching the link off unlinks the client and
 * disables the service at once. The folder row falls back to ASRRecordings when emptied, and the
 * resync and pending-upload rows start a sync or open the pending list.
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

import com.ixvevex.asr.R;
import com.ixvevex.cloud.CloudPendingUploadsActivity;

import com.dropbox.core.android.Auth;
import com.ixvevex.asr.AppUtils;
import com.ixvevex.cloud.AppContext;
import com.ixvevex.cloud.AppPreferences;
import com.ixvevex.cloud.CloudServiceType;
import com.ixvevex.cloud.DropboxClient;
import com.ixvevex.cloud.DropboxSync;
import com.ixvevex.cloud.FolderNameHelper;

public class DropboxFragment extends BaseSettingsFragment {

    public SwitchPreference linkSwitch;
    public EditTextPreference folderPreference;
    public Preference resyncPreference;
    public Preference pendingUploadsPreference;
    /**
     * Set just before the OAuth2 flow starts, and cleared when the switch is turned off or when
     * checkLinkResult consumes it.
     */
    public boolean linkRequested = false;

    @Override
    public void onPrefKeyChanged(String key) {
        if (key.equals("DROPBOX_LINK")) {
            beginUpdate();
            // Authentication starts only when the switch is turned on while the cloud is allowed;
            // if the cloud is not allowed, the switch is put back off.
            if (linkSwitch.isChecked()) {
                if (AppContext.isCloudAllowed()) {
                    linkRequested = true;
                    // The auth flow runs in another activity; its token is read later by
                    // checkLinkResult through Auth.getOAuth2Token.
                    Auth.startOAuth2Authentication(getActivity(), "YOUR_DROPBOX_APP_KEY");
                } else {
                    linkSwitch.setChecked(false);
                    onCloudNotAllowed();
                }

            } else {
                // Clearing the flag sends the next resume down the no-request branch of
                // checkLinkResult.
                linkRequested = false;
                DropboxClient.unlink();
                setServiceEnabled(CloudServiceType.DROPBOX, false);
                Toast.makeText(getActivity(), R.string.cloud_disconnected, Toast.LENGTH_LONG).show();
            }
            endUpdate();
        }

        if (key.equals("DROPBOX_CLOUD_FOLDER")) {
            beginUpdate();
            // An emptied folder name is replaced with ASRRecordings before the title and text are
            // rebuilt; onCloudFolderChanged runs inside the update bracket here.
            if (TextUtils.isEmpty(folderPreference.getText())) {
                folderPreference.setText("ASRRecordings");
            }
            updateFolderPref();
            onCloudFolderChanged();
            endUpdate();
        }


    }


    @Override
    public boolean handlePreferenceClick(Preference preference) {

        if (preference == resyncPreference) {
            requestResync();
        }
        if (preference == pendingUploadsPreference) {
            startActivity(CloudPendingUploadsActivity.createIntent(getActivity(), CloudServiceType.DROPBOX));
        }
        // Every click is reported as handled.
        return true;
    }

    @Override
    public void onResync() {
        DropboxSync.startSync(getActivity(), true, false);
        resyncPreference.setEnabled(false);
        Toast.makeText(getActivity(), R.string.cloud_re_sync_started, Toast.LENGTH_SHORT).show();
    }


    /**
     * After a link request that is not yet connected, a token means the client is stored and
     * enabled. A null token means the user never finished, so the switch and service are turned
     * off. linkRequested is reset here. With no request pending, a switch left on while
     * disconnected is turned off. Otherwise the folder is refreshed.
     */
    public final void checkLinkResult() {

        if (linkRequested) {
            linkRequested = false;
            if (AppUtils.debugEnabled) {
                AppUtils.getLogger().log("DropboxFragment", "isDropboxLinkRequested, DropboxClient.isConnected() ? " + DropboxClient.isConnected());
            }

            // With a request pending but the client already connected, nothing changes and the
            // folder row is not refreshed.
            if (!DropboxClient.isConnected()) {
                String accessToken = Auth.getOAuth2Token();
                if (accessToken != null) {
                    // The token is stored on the client before the service is enabled.
                    DropboxClient.getInstance().setAccessToken(accessToken);
                    if (AppUtils.debugEnabled) {
                        AppUtils.getLogger().log("DropboxFragment", "DROPBOX accessToken received");
                    }
                    Toast.makeText(getActivity(), R.string.cloud_connected, Toast.LENGTH_SHORT).show();
                    setServiceEnabled(CloudServiceType.DROPBOX, true);

                } else {
                    linkSwitch.setChecked(false);
                    setServiceEnabled(CloudServiceType.DROPBOX, false);
                    if (AppUtils.debugEnabled) {
                        AppUtils.getLogger().log("DropboxFragment", "Dropbox link cancelled");
                    }
                }

            }

        } else {
            if (!DropboxClient.isConnected() && linkSwitch.isChecked()) {
                if (AppUtils.debugEnabled) {
                    AppUtils.getLogger().log("DropboxFragment", "Dropbox was disconnected but DROPBOX_LINK switch was on. turn it off");
                }

                linkSwitch.setChecked(false);
            } else {
                updateFolderPref();
            }
        }


    }

    /**
     * Reads the stored folder, defaulting to ASRRecordings, and lets FolderNameHelper split it.
     * The path becomes the title, and the name goes back into the text field, which
     * EditTextPreference.setText also persists. folderDialogMessage comes from the base fragment.
     */
    public final void updateFolderPref() {
        String defaultCouldFolderName = "ASRRecordings";
        String customisedCloudFolderName = AppPreferences.getInstance(AppContext.getContext()).getString(AppPreferences.CloudPreferenceKeys.DROPBOX_CLOUD_FOLDER, defaultCouldFolderName);
        if (AppUtils.debugEnabled) {
            AppUtils.getLogger().log("DropboxFragment", "defaultCouldFolderName: " + defaultCouldFolderName + ", customisedCloudFolderName:" + customisedCloudFolderName);
        }
        FolderNameHelper folderNameHelper = new FolderNameHelper(customisedCloudFolderName);
        this.folderPreference.setTitle(folderNameHelper.getPath());
        this.folderPreference.setDialogMessage(folderDialogMessage);
        this.folderPreference.setText(folderNameHelper.getName());

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.cloud_new_pref_dropbox);
        getActivity().setTitle(R.string.cloud_dropbox);

        this.linkSwitch = (SwitchPreference) findPreference("DROPBOX_LINK");
        // Click listeners go to the link switch, resync and pending-upload rows; the folder row
        // has none and reacts only through onPrefKeyChanged.
        this.linkSwitch.setOnPreferenceClickListener(this);
        this.resyncPreference = findPreference("RE_SYNC_TO_DROPBOX");
        this.resyncPreference.setOnPreferenceClickListener(this);
        this.folderPreference = (EditTextPreference) findPreference("DROPBOX_CLOUD_FOLDER");
        this.pendingUploadsPreference = findPreference("DROPBOX_PENDING_UPLOADS");
        this.pendingUploadsPreference.setOnPreferenceClickListener(this);
        // From Android O on, the upload-notification row is removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PreferenceCategory cat = (PreferenceCategory) findPreference("DROPBOX_PREFERENCE_OTHER_SETTINGS");
            cat.removePreference(findPreference("DROPBOX_UPLOAD_NOTIFICATION"));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // checkLinkResult, which may flip the switch or rewrite the folder text, runs inside the
        // update bracket.
        beginUpdate();
        checkLinkResult();
        endUpdate();

    }

}
