/*
 * Settings screen that loads the advanced cloud preferences and keeps the upload-limit list's
 * title showing its chosen entry. The title is rebuilt on each resume and whenever the
 * CLOUD_UPLOAD_LIMIT key changes, and every click is reported as handled.
 */
package com.ixvevex.cloud.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.ixvevex.asr.R;

import com.ixvevex.asr.AppUtils;

public class AdvancedSettingsFragment extends BaseSettingsFragment {
	public ListPreference uploadLimitPreference;

	@Override
	public void onPrefKeyChanged(String key) {
		if (key.equals("CLOUD_UPLOAD_LIMIT")) {
			updateTitle();
		}
	}

	@Override
	public boolean handlePreferenceClick(Preference preference) {
		return true;
	}

	/**
	 * Relies on onCreate having looked up uploadLimitPreference first.
	 */
	public final void updateTitle() {
		uploadLimitPreference.setTitle(AppUtils.formatTitle(getString(R.string.cloud_upload_limit_tit), uploadLimitPreference.getEntry()));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.cloud_new_pref_advanced);
		getActivity().setTitle(R.string.cloud_other_settings);
		uploadLimitPreference = (ListPreference) findPreference("CLOUD_UPLOAD_LIMIT");
	}

	@Override
	public void onResume() {
		super.onResume();
		updateTitle();
	}

}
