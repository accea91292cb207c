/*
 * Extends ListPreference so code outside the preference can open its choice dialog on demand;
 * showDialogSafely calls the inherited showDialog with no saved state and prints any exception
 * instead of throwing it.
 */
package com.ixvevex.cloud.ftp;

import android.annotation.TargetApi;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ListPreferenceClickAble extends ListPreference {


	public ListPreferenceClickAble(Context context) {
		super(context);


	}

	public ListPreferenceClickAble(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	@TargetApi(21)
	public ListPreferenceClickAble(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

	}

	@TargetApi(21)
	public ListPreferenceClickAble(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

	}

	/**
	 * FTPFragment calls this when an address scheme mismatches the chosen protocol.
	 */
	public void showDialogSafely() {
		try {
			showDialog(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
