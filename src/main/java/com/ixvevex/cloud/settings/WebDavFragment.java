/*
 * Runs the WebDAV settings screen: entries from the cloud_new_pref_webdav XML are bound in
 * onCreate, stored-value changes are checked and applied in onSharedKeyChanged, and taps start a
 * connection test, a resync job or the pending-uploads screen. Each key branch follows the same
 * order: refresh the config, validate or act on the new value, then rebuild titles or summaries.
 * Invalid URL, username or password values are cleared from both the entry and the stored
 * preferences. onResume repeats the refresh and rebuilds the titles and folder entry from stored
 * values.
 */
package com.ixvevex.cloud.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.ixvevex.asr.R;
import com.ixvevex.cloud.CloudPendingUploadsActivity;
import com.ixvevex.cloud.WebDAVIntentService;

import com.ixvevex.asr.AppUtils;
import com.ixvevex.asr.service.ServiceLauncher;
import com.ixvevex.cloud.AppContext;
import com.ixvevex.cloud.AppPreferences;
import com.ixvevex.cloud.AppPreferences.CloudPreferenceKeys;
import com.ixvevex.cloud.CloudConfigManager;
import com.ixvevex.cloud.CloudServerConfig;
import com.ixvevex.cloud.CloudServiceType;
import com.ixvevex.cloud.FolderNameHelper;
import com.ixvevex.cloud.WebDavConfig;
import com.ixvevex.cloud.WebDavTestListener;
import com.ixvevex.cloud.WebDavTestTask;

/**
 * Fields are public and non-final, and they stay null until onCreate assigns them, so every other
 * method assumes onCreate has already run.
 */
public class WebDavFragment extends BaseSettingsFragment {
    public SwitchPreference uploadSwitch;
    public EditTextPreference cloudFolderPreference;
    public EditTextPreference urlPreference, passwordPreference, usernamePreference;

    public Preference testPreference, resyncPreference, pendingUploadsPreference;


    @Override
    public void onSharedKeyChanged(final String key) {
        // Key strings must match the preference keys in the XML; a key that matches none of them
        // passes through every branch and does nothing.
        if (key.equals("WEBDAV_CLOUD_FOLDER")) {
            refreshConfig();
            // An emptied folder name is reset to the default ASRRecordings before
            // updateCloudFolder reads the stored value, so the title and text are built from the
            // default rather than from an empty name.
            if (TextUtils.isEmpty((cloudFolderPreference.getText()))) {
                cloudFolderPreference.setText("ASRRecordings");
            }
            updateCloudFolder();
            updateEnabledState();
            updateSummaries();
        }
        if (key.equals("UPLOAD_TO_WEBDAV_WHEN_RECORDING_FINISHED")) {
            refreshConfig();
            // The switch already holds its new state here. Turning it on while AppContext reports
            // no connection unchecks it again and calls revertUploadSwitch; only a connected state
            // enables WEBDAV uploads and shows the connected toast.
            if (uploadSwitch.isChecked()) {
                if (!AppContext.isConnected()) {
                    uploadSwitch.setChecked(false);
                    revertUploadSwitch();
                } else {
                    setCloudEnabled(CloudServiceType.WEBDAV, true);
                    Toast.makeText(getActivity(), R.string.cloud_connected, Toast.LENGTH_LONG).show();
                }
            } else {
                setCloudEnabled(CloudServiceType.WEBDAV, false);
                Toast.makeText(getActivity(), R.string.cloud_disconnected, Toast.LENGTH_LONG).show();
            }
            updateSummaries();
        }
        if (key.equals("WEBDAV_URL")) {
            refreshConfig();
            final String userurl = AppPreferences.get(AppContext.getContext()).getString(CloudPreferenceKeys.WEBDAV_URL, "");
            // The whole stored string must match Patterns.WEB_URL. On failure both the entry text
            // and the stored key are cleared, so an invalid address is not kept; an empty string
            // also fails, for example after the user clears the field.
            if (!Patterns.WEB_URL.matcher(userurl).matches()) {
                Toast.makeText(getActivity(), R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
                urlPreference.setText("");
                AppPreferences.get(AppContext.getContext()).remove(CloudPreferenceKeys.WEBDAV_URL);
            }
            refreshTitles(true);
            updateSummaries();
        }
        if (key.equals("WEBDAV_USERNAME")) {
            refreshConfig();
            final String username = AppPreferences.get(AppContext.getContext()).getString(CloudPreferenceKeys.WEBDAV_USERNAME, "");
            // Only an empty name is rejected; a name made only of spaces has a length of at least
            // 1 and is kept.
            if (username.length() < 1) {
                Toast.makeText(getActivity(), R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
                usernamePreference.setText("");
                AppPreferences.get(AppContext.getContext()).remove(CloudPreferenceKeys.WEBDAV_USERNAME);
            }
            refreshTitles(true);
            updateSummaries();
        }
        if (key.equals("WEBDAV_PASSWORD")) {
            refreshConfig();
            final String password = AppPreferences.get(AppContext.getContext()).getString(CloudPreferenceKeys.WEBDAV_PASSWORD, "");
            // Only an empty password is rejected; any non-empty text is accepted unchanged.
            if (password.length() == 0) {
                Toast.makeText(getActivity(), R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
                passwordPreference.setText("");
                AppPreferences.get(AppContext.getContext()).remove(CloudPreferenceKeys.WEBDAV_PASSWORD);
                if (AppUtils.debugEnabled)
                    AppUtils.getLogger().log("WebDavFragment", "WEBDAV_PASSWORD is not a password");
            }
            refreshTitles(true);
            updateSummaries();
        }

    }

    /**
     * Titles show the stored URL and username when present and fall back to the generic labels
     * otherwise, so an empty url gives the cloud_server_address string. The test entry is
     * re-enabled and retitled on every call.
     */
    public final void refreshTitles(final boolean connected) {
        final CloudServerConfig webDavConfig = CloudConfigManager.getWebDavConfig();
        urlPreference.setTitle(TextUtils.isEmpty(webDavConfig.url) ? getString(R.string.cloud_server_address) : webDavConfig.url);
        usernamePreference.setTitle(TextUtils.isEmpty(webDavConfig.username) ? getString(R.string.cloud_username) : webDavConfig.username);
        testPreference.setEnabled(true);
        testPreference.setTitle(R.string.cloud_test_connection);
    }

    /**
     * Branches compare by object identity against the fields set in onCreate; true is returned for
     * every preference, including one that matches none of them.
     */
    @Override
    public boolean handlePreferenceClick(final Preference preference) {
        if (preference == testPreference) {
            testConnection();
        }
        if (preference == resyncPreference) {
            requestResync();
        }
        if (preference == pendingUploadsPreference) {
            startActivity(CloudPendingUploadsActivity.createIntent(getActivity(), CloudServiceType.WEBDAV));
        }
        return true;
    }

    @Override
    public void startResync() {
        // Without a configured WebDAV server no job is sent and the user is asked to check the
        // entries instead.
        if (CloudConfigManager.getWebDavConfig().isConfigured()) {
            final Intent jobIntent = new Intent(getActivity().getApplicationContext(), WebDAVIntentService.class);
            // These extras ask the upload service to process its queue, clean first, and include
            // all items rather than only the failed ones.
            jobIntent.putExtra("UPLOAD_JOB", "UPLOAD_JOB_ACTION_PROCESS_QUEUE");
            jobIntent.putExtra("UPLOAD_JOB_COMMAND_CLEAN_FIRST", true);
            jobIntent.putExtra("UPLOAD_JOB_COMMAND_ONLY_FAILED", false);
            ServiceLauncher.start(getActivity(), jobIntent);
            // The resync entry is disabled once the job is handed to ServiceLauncher; nothing in
            // this class enables it again.
            resyncPreference.setEnabled(false);
            Toast.makeText(getActivity(), R.string.cloud_re_sync_started, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the stored upload flag, false when absent, and passes it to refreshTitles, then
     * rebuilds the folder entry from storage.
     */
    public final void restoreUploadSwitch() {
        refreshTitles(AppPreferences.get(AppContext.getContext()).getBoolean(CloudPreferenceKeys.UPLOAD_TO_WEBDAV_WHEN_RECORDING_FINISHED, false));
        updateCloudFolder();
    }


    /**
     * Checks run in order, configuration first and then connectivity, so an unconfigured server
     * reports missing entries even when offline.
     */
    public final void testConnection() {
        final WebDavConfig webDavConfig = CloudConfigManager.getWebDavConfig();
        if (!(webDavConfig.isConfigured())) {
            Toast.makeText(getActivity(), R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
        } else if (AppUtils.isInternetConnected(getActivity())) {
            final String customisedCloudFolderName = AppPreferences.get(AppContext.getContext()).getString(CloudPreferenceKeys.WEBDAV_CLOUD_FOLDER, "ASRRecordings");
            final String customisedCloudFolderNameDisplay = new FolderNameHelper(customisedCloudFolderName).getDisplayName();
            // The test task gets the default folder name ASRRecordings plus the display form of
            // the stored folder name, and a listener bound to this fragment to receive the result.
            new WebDavTestTask(webDavConfig, "ASRRecordings", customisedCloudFolderNameDisplay, new WebDavTestListener(this)).execute();
        } else {
            Toast.makeText(getActivity(), R.string.internet_conn_required, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * The stored folder name, or ASRRecordings when none is stored, goes through FolderNameHelper:
     * its display form becomes the title and its folder form becomes the editable text.
     */
    public final void updateCloudFolder() {
        final String customisedCloudFolderName = AppPreferences.get(AppContext.getContext()).getString(CloudPreferenceKeys.WEBDAV_CLOUD_FOLDER, "ASRRecordings");
        if (AppUtils.debugEnabled)
            AppUtils.getLogger().log("WebDavFragment", "defaultCouldFolderName: ASRRecordings, customisedCloudFolderName:" + customisedCloudFolderName);

        final FolderNameHelper folderNameHelper = new FolderNameHelper(customisedCloudFolderName);
        cloudFolderPreference.setTitle(folderNameHelper.getDisplayName());
        // dialogMessage is inherited from the base settings fragment
        cloudFolderPreference.setDialogMessage(dialogMessage);
        cloudFolderPreference.setText(folderNameHelper.getFolderName());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference XML must be loaded before any findPreference call, because every lookup
        // below reads from the hierarchy it creates.
        addPreferencesFromResource(R.xml.cloud_new_pref_webdav);
        getActivity().setTitle(R.string.cloud_webdav);

        // The casts assume the XML declares each key with a matching preference type; a key absent
        // from the XML yields null, and the listener call on the next line would then throw.
        uploadSwitch = (SwitchPreference) findPreference("UPLOAD_TO_WEBDAV_WHEN_RECORDING_FINISHED");
        uploadSwitch.setOnPreferenceClickListener(this);

        urlPreference = (EditTextPreference) findPreference("WEBDAV_URL");
        usernamePreference = (EditTextPreference) findPreference("WEBDAV_USERNAME");
        passwordPreference = (EditTextPreference) findPreference("WEBDAV_PASSWORD");

        testPreference = findPreference("WEBDAV_TEST");
        testPreference.setOnPreferenceClickListener(this);

        resyncPreference = findPreference("WEBDAV_RESYNC");
        resyncPreference.setOnPreferenceClickListener(this);

        cloudFolderPreference = (EditTextPreference) findPreference("WEBDAV_CLOUD_FOLDER");

        pendingUploadsPreference = findPreference("WEBDAV_PENDING_UPLOADS");
        pendingUploadsPreference.setOnPreferenceClickListener(this);

        // On Android 8.0 (API 26) and later the upload notification entry is removed from its
        // category, so it only appears on older releases.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            final PreferenceCategory preferenceCategoryOtherSettings =(PreferenceCategory) findPreference("WEBDAV_PREFERENCE_OTHER_SETTINGS");
            preferenceCategoryOtherSettings.removePreference(findPreference("WEBDAV_UPLOAD_NOTIFICATION"));
        }
    }



    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Options menu support is turned on before the base class creates the view.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Config is refreshed first, then titles and the folder entry are rebuilt, then summaries
        // are updated.
        refreshConfig();
        restoreUploadSwitch();
        updateSummaries();
    }



}
