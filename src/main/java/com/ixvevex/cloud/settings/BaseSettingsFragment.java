package com.ixvevex.cloud.settings;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.widget.Toast;

import com.ixvevex.asr.R;
import com.ixvevex.asr.commons.ActivityLauncher;
import com.ixvevex.asr.commons.activity.UpgradeActivity;
import com.ixvevex.cloud.AppContext;
import com.ixvevex.cloud.CloudServiceType;
import com.ixvevex.cloud.DropboxSync;

/**
 * Base of the cloud services' settings screens. A stored setting's change reaches onPrefKeyChanged,
 * except while the screen itself writes settings between beginUpdate and endUpdate; clicks reach
 * handlePreferenceClick. The screens call each hook under one of several names (onPrefKeyChanged,
 * onKeyChanged or onSharedPreferenceChanged, handlePreferenceClick or onPreferenceClicked, ...); each
 * group is one hook.
 */
public abstract class BaseSettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
    public String folderDialogMessage;
    public String dialogMessage;
    private boolean updating;

    public void onPrefKeyChanged(String key) {
        onKeyChanged(key);
    }

    public void onKeyChanged(String key) {
        onSharedKeyChanged(key);
    }

    public void onSharedKeyChanged(String key) {
        onSharedPreferenceChanged(key);
    }

    public void onSharedPreferenceChanged(String key) {
    }

    public boolean handlePreferenceClick(Preference preference) {
        return onPreferenceClicked(preference);
    }

    public boolean onPreferenceClicked(Preference preference) {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        folderDialogMessage = getString(R.string.cloud_remote_folder_message);
        dialogMessage = folderDialogMessage;
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (!updating && key != null) {
            onPrefKeyChanged(key);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return handlePreferenceClick(preference);
    }

    public void beginUpdate() {
        updating = true;
    }

    public void endUpdate() {
        updating = false;
    }

    public void unregisterPreferenceListener() {
        beginUpdate();
    }

    public void registerPreferenceListener() {
        endUpdate();
    }

    public void beginPreferenceUpdate() {
        beginUpdate();
    }

    public void endPreferenceUpdate() {
        endUpdate();
    }

    /** The service's switch is its stored setting; the headers' linked icons are redrawn. */
    public void setServiceEnabled(CloudServiceType type, boolean enabled) {
        if (getActivity() instanceof PreferenceActivity) {
            ((PreferenceActivity) getActivity()).invalidateHeaders();
        }
    }

    public void broadcastChange(CloudServiceType type, boolean linked) {
        setServiceEnabled(type, linked);
    }

    public void setCloudEnabled(CloudServiceType type, boolean enabled) {
        setServiceEnabled(type, enabled);
    }

    /** The headers' summaries show the servers' settings. */
    public void updateSummaries() {
        if (getActivity() instanceof PreferenceActivity) {
            ((PreferenceActivity) getActivity()).invalidateHeaders();
        }
    }

    public void refreshConfig() {
    }

    public void updateEnabledState() {
    }

    /** A switch turned back off because there is no network: the user is told why. */
    public void revertUploadSwitch() {
        Toast.makeText(getActivity(), R.string.internet_conn_required, Toast.LENGTH_SHORT).show();
    }

    /** The service's switch takes the state (on only where cloud use is allowed), which is not taken for a flip by hand. */
    public void setCloudLinked(CloudServiceType type, boolean linked) {
        Preference link = findPreference(DropboxSync.SWITCHES.get(type));
        if (link instanceof TwoStatePreference && (!linked || AppContext.canUseCloud())) {
            boolean wasUpdating = updating;
            beginUpdate();
            ((TwoStatePreference) link).setChecked(linked);
            updating = wasUpdating;
        }
        setServiceEnabled(type, linked);
    }

    /** A paid feature: the question of the other screens, whose Yes opens the upgrade screen. */
    public void onCloudNotAllowed() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.license)
                .setMessage(R.string.premium_feature)
                .setPositiveButton(R.string.yes, (dialog, which) -> ActivityLauncher.start(getActivity(), UpgradeActivity.class))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public void showPermissionDialog() {
        onCloudNotAllowed();
    }

    public void onCloudUnavailable() {
        onCloudNotAllowed();
    }

    public void onCloudFolderChanged() {
    }

    /** Asks before sending every recording to the service again. */
    public void requestResync() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.cloud_re_sync_confirm)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> onResync())
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    public void requestReSync() {
        requestResync();
    }

    public void onResync() {
        onReSync();
    }

    public void onReSync() {
        startResync();
    }

    public void startResync() {
    }

    public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        onPermissionResult(requestCode, permissions, grantResults);
    }

    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
