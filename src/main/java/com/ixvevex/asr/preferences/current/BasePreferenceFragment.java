/*
 * Common base for the settings fragments: preference clicks are forwarded to processClick and
 * shared-preference changes to processSharedPreferenceChange, both overridden by subclasses. The
 * change listener is registered in onResume and removed in onPause, so changes are only seen while
 * the screen is in the foreground. Subclasses that write a preference from code unregister the
 * listener first and register it again afterwards, so their own write does not re-enter
 * processSharedPreferenceChange.
 */
package com.ixvevex.asr.preferences.current;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.ixvevex.asr.App;
import com.ixvevex.asr.R;
import com.ixvevex.asr.commons.activity.UpgradeActivity;

import com.ixvevex.asr.commons.ActivityLauncher;
import com.ixvevex.asr.debug.Logger;

public class BasePreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {
    /**
     * Accepts every new value by returning true.
     */
    public Preference.OnPreferenceChangeListener preferenceChangeListener = (preference, newValue) -> true;
    /**
     * Kept as one final instance because unregister must receive the same object that register was
     * given.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener sharedPreferencesListener = (sp, key) -> {
        if (App.isDebug) Logger.log("BasePreferenceFragment", "onSharedPreferenceChanged KEY: " + key + " changed");
        processSharedPreferenceChange(key);
    };

    public void unregisterPrefListener() {
        // Needs a preference screen, so this only works after onCreatePreferences has loaded one.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(sharedPreferencesListener);
    }

    public void registerPrefListener() {
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(sharedPreferencesListener);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    public boolean processClick(Preference preference) {
        if (App.isDebug) Logger.log("BasePreferenceFragment", "processClick Preference: " + preference.getKey() + " clicked");
        return true;
    }

    public void processSharedPreferenceChange(String key) {
        if (App.isDebug) Logger.log("BasePreferenceFragment", "processSharedPreferenceChange KEY: " + key + " changed");
    }

    public void openUpgradeActivity() {
        ActivityLauncher.start(getActivity(), UpgradeActivity.class);
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterPrefListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerPrefListener();
    }


    @Override
    public void startActivity(Intent intent) {
        // When the fragment is detached the launch is skipped without notice; otherwise the host
        // activity's transition is replaced with the fade pair.
        if (getActivity() != null) {
            super.startActivity(intent);
            getActivity().overridePendingTransition(R.anim.cloud2_fade_in, R.anim.cloud2_fade_out);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (App.isDebug) Logger.log("BasePreferenceFragment", "onPreferenceClick Preference: " + preference.getKey() + " clicked");
        // The boolean from processClick goes back to the preference framework as whether the click
        // was handled.
        return processClick(preference);
    }

}
