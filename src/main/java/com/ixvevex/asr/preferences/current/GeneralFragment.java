/*
 * Builds the general settings screen with a dark-theme switch and a
 * quick-record-from-pinned-shortcut switch, and removes the latter where pinned shortcuts cannot
 * be used. Changes arriving through the base listener pin or remove the shortcut, refresh the
 * quick-record notification, or restart the activity so a new theme takes effect. The restart is
 * posted to a Handler so it runs after the current change callback has returned.
 */
package com.ixvevex.asr.preferences.current;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.R;
import com.ixvevex.asr.service.QuickRecordNotificationService;
import com.ixvevex.asr.shortcut.PinnedShortcutHelper;

import com.ixvevex.asr.debug.Logger;

public class GeneralFragment extends BasePreferenceFragment implements PinnedShortcutHelper.Listener {
    public SwitchPreference quickRecordPreference;
    public SwitchPreference darkThemePreference;
    public PinnedShortcutHelper pinnedShortcutHelper;

    private void restartActivity() {
        Intent intent = getActivity().getIntent();
        // These flags, together with the zero-transition calls around finish, make the relaunch of
        // the activity's own intent appear without animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().overridePendingTransition(0, 0);
        getActivity().finish();
        getActivity().overridePendingTransition(0, 0);
        startActivity(intent);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.current_pref_general, rootKey);
        getActivity().setTitle(R.string.settings_general);
        darkThemePreference = (SwitchPreference) findPreference("DARK_THEME");
        quickRecordPreference = (SwitchPreference) findPreference("QUICK_RECORD_FROM_PINNED_SHORTCUT");
        // Pinned shortcuts need API 26. Below that, or when the helper reports no support, the
        // switch is removed from the screen, and pinnedShortcutHelper stays null on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pinnedShortcutHelper = new PinnedShortcutHelper(getContext(), this, this);
            if (!pinnedShortcutHelper.isSupported()) {
                getPreferenceScreen().removePreference(quickRecordPreference);
            }
        } else {
            getPreferenceScreen().removePreference(quickRecordPreference);
        }

    }

    @Override
    public void processSharedPreferenceChange(String key) {
        if (key.equals("QUICK_RECORD_FROM_PINNED_SHORTCUT")) {

            if (quickRecordPreference.isChecked()){
                pinnedShortcutHelper.requestPin();
            }else{
                pinnedShortcutHelper.remove();
            }
        }

        if (key.equals("QUICK_RECOD_FROM_NOTIFICATION")) {
            QuickRecordNotificationService.showQuickRecordNotification(getActivity(), false);
        }

        if (key.equals("DARK_THEME")) {
            // The restart happens only when the stored DARK_THEME setting agrees with the switch
            // state.
            if (AppSettings.getInstance().isEnabled(AppSettings.SettingKey.DARK_THEME) == darkThemePreference.isChecked()) {
                if (App.isDebug) Logger.log("GeneralFragment", "Theme changed. Restart the activity");
                new Handler().post(this::restartActivity);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onShortcutPinned() {
        // The pin callback can arrive after the fragment has left its activity, so the toast needs
        // both checks.
        if (isAdded() && getContext() != null) {
            Toast.makeText(getContext(), getContext().getString(R.string.shortcut_pinned), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean processClick(Preference preference) {

        // Returns true without doing anything and does not call the base method, so clicks here
        // are not logged.
        return true;
    }
}
