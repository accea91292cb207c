/*
 * Builds the about-and-help settings screen from its XML resource and titles the activity with the
 * app version. Taps on the help, open-source licenses and logs entries arrive through the base
 * class's click path and start a feedback task or a new activity. Shared-preference changes are
 * ignored here.
 */
package com.ixvevex.asr.preferences.current;

import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.ixvevex.asr.R;
import com.ixvevex.asr.debug.DebugLogActivity;

import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.commons.SendFeedbackTask;
import com.ixvevex.sdk.Initializer;
import com.ixvevex.sdk.InitializerConfig;

public class AboutFragment extends BasePreferenceFragment {
    public Preference helpPreference, ossLicensesPreference;
    public Preference logsPreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.current_pref_about, rootKey);
        // The about_and_help_tit string is used as a format pattern, with the app version as its
        // single argument.
        getActivity().setTitle(String.format(getString(R.string.about_and_help_tit), AppHelper.getAppVersion(getActivity())));
        helpPreference = findPreference("HELP");
        helpPreference.setOnPreferenceClickListener(this);
        ossLicensesPreference = findPreference("OSS_LICENSES");
        ossLicensesPreference.setOnPreferenceClickListener(this);

        logsPreference = findPreference("LOGS");
        logsPreference.setOnPreferenceClickListener(this);

        // Runs each time the preferences are created, including after the fragment is recreated;
        // requireContext throws if the fragment is not attached.
        Initializer.init(requireContext(), new InitializerConfig(requireContext()));

    }



    @Override
    public boolean processClick(Preference preference) {
        if (preference == helpPreference) {
            // Null goes in as the second argument, where RootFragment passes the feedback text
            // from its rating dialog.
            new SendFeedbackTask(getActivity(), null).execute();
        } else if (preference == ossLicensesPreference) {
            Intent i = new Intent(getActivity(), OssLicensesMenuActivity.class);
            startActivity(i);
        } else if (preference == logsPreference) {
            Intent i = new Intent(getActivity(), DebugLogActivity.class);
            startActivity(i);
        }
        // Returns true for any preference, so every click counts as handled.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void processSharedPreferenceChange(String key) {

    }
}
