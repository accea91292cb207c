package com.ixvevex.cloud.settings;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.ixvevex.asr.R;
import com.ixvevex.cloud.CloudServiceType;

/**
 * Base of the cloud services' settings screens. A stored setting's change reaches onPrefKeyChanged,
 * except while the screen itself writes settings between beginUpdate and endUpdate; clicks reach
 * handlePreferenceClick.
 */
public abstract class BaseSettingsFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
    public String folderDialogMessage;
    private boolean updating;

    public abstract void onPrefKeyChanged(String key);

    public abstract boolean handlePreferenceClick(Preference preference);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        folderDialogMessage = getString(R.string.cloud_remote_folder_message);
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

    /** The service's switch is its stored setting; the headers' linked icons are redrawn. */
    public void setServiceEnabled(CloudServiceType type, boolean enabled) {
        if (getActivity() instanceof PreferenceActivity) {
            ((PreferenceActivity) getActivity()).invalidateHeaders();
        }
    }

    public void onCloudNotAllowed() {
        Toast.makeText(getActivity(), R.string.premium_feature, Toast.LENGTH_LONG).show();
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

    public void onResync() {
    }

    public void handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
