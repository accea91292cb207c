/*
 * Loads the general settings screen from its XML resource and reacts to one key, the quick-record
 * notification option, by calling QuickRecordNotificationService.setEnabled with false.
 */
package com.ixvevex.asr.preferences;

import android.os.Bundle;
import android.preference.Preference;

import com.ixvevex.asr.R;
import com.ixvevex.asr.service.QuickRecordNotificationService;

import unnamed.BasePreferenceFragment;

public class GeneralFragment extends BasePreferenceFragment {
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_general);
		getActivity().setTitle(R.string.settings_category_general);

	}
	
	@Override
	public void onPause() 
	{				
		super.onPause();
	}
	
	@Override
	public void onSettingChanged(String key) {		
        if(key.equals("QUICK_RECOD_FROM_NOTIFICATION")){
        	QuickRecordNotificationService.setEnabled(getActivity(), false);
        }	
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {	
		// No click listener is set in this fragment; any click is just reported as handled.
		return true;
	}	
}
