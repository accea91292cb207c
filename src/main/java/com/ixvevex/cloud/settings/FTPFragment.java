/*
 * Settings screen for FTP uploads. onCreate looks up every row and builds protocolNames from two
 * paired resource arrays. onResume then refreshes the server titles and the folder row inside a
 * beginUpdate/endUpdate bracket. onPrefKeyChanged checks each saved server field against the
 * stored preferences, clears bad input with a toast and rebuilds titles. A saved address whose
 * scheme disagrees with the chosen protocol opens the protocol picker through
 * ListPreferenceClickAble. Clicks run a connection test, queue a resync through FTPIntentService,
 * or open the pending-upload list.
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
import android.widget.Toast;

import com.ixvevex.asr.R;
import com.ixvevex.cloud.CloudPendingUploadsActivity;
import com.ixvevex.cloud.FTPIntentService;
import com.ixvevex.cloud.ftp.ListPreferenceClickAble;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Locale;

import com.ixvevex.cloud.AppContext;
import com.ixvevex.cloud.AppPreferences;
import com.ixvevex.asr.AppUtils;
import com.ixvevex.cloud.CloudConfigManager;
import com.ixvevex.cloud.CloudServerConfig;
import com.ixvevex.cloud.CloudServiceType;
import com.ixvevex.cloud.FolderNameHelper;
import com.ixvevex.cloud.FtpConfig;
import com.ixvevex.cloud.ftp.FtpTestCallback;
import com.ixvevex.cloud.ftp.FtpTestTask;
import com.ixvevex.asr.service.ServiceLauncher;

public class FTPFragment extends BaseSettingsFragment {
	public SwitchPreference uploadSwitch;
	public ListPreferenceClickAble protocolPreference;
	public EditTextPreference addressPreference;
	public EditTextPreference usernamePreference;
	public EditTextPreference passwordPreference;
	public Preference resyncPreference;
	public Preference testPreference;
	public EditTextPreference folderPreference;
	public Preference pendingUploadsPreference;
	/**
	 * Maps each stored protocol value to its display name, for the protocol row's summary.
	 */
	public HashMap<String, String> protocolNames;

	/**
	 * Static accessor returning the given fragment's test row.
	 */
	public static Preference getTestPreference(FTPFragment fragment) {
		return fragment.testPreference;
	}

	@Override
	public void onPrefKeyChanged(String key) {
		if (key.equals("FTP_CLOUD_FOLDER")) {
			beginUpdate();
			// An emptied folder name is replaced with ASRRecordings; here onCloudFolderChanged
			// runs after the update bracket closes.
			if (TextUtils.isEmpty(this.folderPreference.getText())) {
				this.folderPreference.setText("ASRRecordings");
			}
			updateFolderPref();
			endUpdate();
			onCloudFolderChanged();
		}
		if (key.equals("UPLOAD_TO_FTP_WHEN_RECORDING_FINISHED")) {
			beginUpdate();

			// The FTP service is enabled only when the cloud is allowed; otherwise the switch is
			// put back off and onCloudNotAllowed runs.
			if (this.uploadSwitch.isChecked()) {
				if (AppContext.isCloudAllowed()) {
					setServiceEnabled(CloudServiceType.FTP, true);
					Toast.makeText(getActivity(), R.string.cloud_connected, Toast.LENGTH_LONG).show();
				} else {
					this.uploadSwitch.setChecked(false);
					onCloudNotAllowed();
				}
			} else {
				setServiceEnabled(CloudServiceType.FTP, false);
				Toast.makeText(getActivity(), R.string.cloud_disconnected, Toast.LENGTH_LONG).show();
			}
			endUpdate();

		}

		if (key.equals("FTP_ADRESS")) {
			beginUpdate();
			// The address must parse as a java.net.URI with a scheme. A parse failure clears the
			// field and the stored key.
			String address = AppPreferences.getInstance(AppContext.getContext()).getString(AppPreferences.CloudPreferenceKeys.FTP_ADRESS, "");
			try {
				// The value is trimmed before parsing. A bare host name with no scheme still
				// parses but has a null scheme, so it is rejected like a syntax error.
				URI url = new URI(address.trim());
				if (url.getScheme() == null) {
					throw new URISyntaxException(address, "Missing scheme");
				}
				// Any failure while comparing, such as a null protocol value, is printed and
				// leaves the address stored.
				try {
					String scheme = url.getScheme().toLowerCase(Locale.ENGLISH);
					if (scheme.length() > 3) {
						scheme = scheme.substring(0, 4);
					}
					// Only the first four letters of the selected protocol are compared with the address protocol
					String selectedProtocol = this.protocolPreference.getValue().toLowerCase(Locale.ENGLISH);
					// The scheme and the selection are both lowered. "FTP" stays "ftp", while a
					// longer value keeps four letters on both sides, so "FTPES" becomes "ftpe".
					// On a mismatch the protocol picker opens.
					if (selectedProtocol.length() > 3) {
						selectedProtocol = selectedProtocol.substring(0, 4);
					}
					if (AppUtils.debugEnabled) {
						AppUtils.getLogger().log("FTPFragment", "server: " + scheme + ", selectedProtocol: " + selectedProtocol);
					}
					if (!scheme.equals(selectedProtocol)) {
						this.protocolPreference.showDialogSafely();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (URISyntaxException e) {
				Toast.makeText(getActivity(), R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
				this.addressPreference.setText("");
				AppPreferences.getInstance(AppContext.getContext()).remove(AppPreferences.CloudPreferenceKeys.FTP_ADRESS);
				e.printStackTrace();
			}
			updateServerSummaries();
			endUpdate();
		}
		if (key.equals("FTP_USERNAME")) {
			beginUpdate();
			// An empty username is rejected; any other text is kept.
			if (AppPreferences.getInstance(AppContext.getContext()).getString(AppPreferences.CloudPreferenceKeys.FTP_USERNAME, "").length() < 1) {
				Toast.makeText(getActivity(), R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
				this.usernamePreference.setText("");
				AppPreferences.getInstance(AppContext.getContext()).remove(AppPreferences.CloudPreferenceKeys.FTP_USERNAME);
			}
			updateServerSummaries();
			endUpdate();
		}

		if (key.equals("FTP_PASSWORD")) {
			beginUpdate();
			String password = AppPreferences.getInstance(AppContext.getContext()).getString(AppPreferences.CloudPreferenceKeys.FTP_PASSWORD, "");
			// Only an empty password is rejected.
			if (password.length() == 0) {
				Toast.makeText(getActivity(), R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
				this.passwordPreference.setText("");
				AppPreferences.getInstance(AppContext.getContext()).remove(AppPreferences.CloudPreferenceKeys.FTP_PASSWORD);
				if (AppUtils.debugEnabled) {
					AppUtils.getLogger().log("FTPFragment", "FTP_PASSWORD is not a password");
				}
			}
			updateServerSummaries();
			endUpdate();
		}

		// A protocol change only refreshes summaries; the address is not rechecked against it.
		if (key.equals("FTP_PROTOCOL")) {
			if (AppUtils.debugEnabled) {
				AppUtils.getLogger().log("FTPFragment", "FTP_PROTOCOL changed");
			}
			beginUpdate();
			updateServerSummaries();
			endUpdate();
		}
	}

	@Override
	public boolean handlePreferenceClick(Preference preference) {
		// The three checks are independent, and every click is reported as handled.
		if (preference == this.testPreference) {
			testConnection();
		}
		if (preference == this.resyncPreference) {
			requestResync();
		}
		if (preference == this.pendingUploadsPreference) {
			startActivity(CloudPendingUploadsActivity.createIntent(getActivity(), CloudServiceType.FTP));
		}
		return true;
	}


	@Override
	public void onResync() {
		// Disables the resync row and asks FTPIntentService, through ServiceLauncher, to process
		// the upload queue with the clean-first flag set and the only-failed flag cleared.
		this.resyncPreference.setEnabled(false);
		Intent intent = new Intent(getActivity().getApplicationContext(), FTPIntentService.class);
		intent.putExtra("UPLOAD_JOB", "UPLOAD_JOB_ACTION_PROCESS_QUEUE");
		intent.putExtra("UPLOAD_JOB_COMMAND_CLEAN_FIRST", true);
		intent.putExtra("UPLOAD_JOB_COMMAND_ONLY_FAILED", false);
		ServiceLauncher.startService(getActivity(), intent);
		Toast.makeText(getActivity(), R.string.cloud_re_sync_started, Toast.LENGTH_SHORT).show();
	}


	public final void refreshAll() {
		updateServerSummaries();
		updateFolderPref();
	}

	/**
	 * An unconfigured FtpConfig or no connectivity stops with a toast. Otherwise FtpTestTask gets
	 * the config, the default folder name and the path part of the stored folder from
	 * FolderNameHelper, along with a FtpTestCallback holding this fragment.
	 */
	public final void testConnection() {
		FtpConfig ftpConfig = CloudConfigManager.getFtpConfig();

		if (!ftpConfig.isConfigured()) {
			Toast.makeText(getActivity(), R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
		} else if (AppUtils.isInternetAvailable(getActivity())) {
			String defaultCouldFolderName = "ASRRecordings";
			String customisedCloudFolderName = AppPreferences.getInstance(AppContext.getContext()).getString(AppPreferences.CloudPreferenceKeys.FTP_CLOUD_FOLDER, defaultCouldFolderName);
			new FtpTestTask(ftpConfig, defaultCouldFolderName, new FolderNameHelper(customisedCloudFolderName).getPath(), new FtpTestCallback(this)).execute();
		} else {
			Toast.makeText(getActivity(), R.string.internet_conn_required, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads FTP_CLOUD_FOLDER, defaulting to ASRRecordings. The path becomes the title, and the
	 * name is written back into the field.
	 */
	public final void updateFolderPref() {
		String defaultCouldFolderName = "ASRRecordings";
		String customisedCloudFolderName = AppPreferences.getInstance(AppContext.getContext()).getString(AppPreferences.CloudPreferenceKeys.FTP_CLOUD_FOLDER, defaultCouldFolderName);
		if (AppUtils.debugEnabled) {
			AppUtils.getLogger().log("FTPFragment", "defaultCouldFolderName: " + defaultCouldFolderName + ", customisedCloudFolderName:" + customisedCloudFolderName);
		}
		FolderNameHelper folderNameHelper = new FolderNameHelper(customisedCloudFolderName);
		this.folderPreference.setTitle(folderNameHelper.getPath());
		this.folderPreference.setDialogMessage(folderDialogMessage);
		this.folderPreference.setText(folderNameHelper.getName());

	}

	/**
	 * Titles show the stored address and username, or their labels when empty. The protocol
	 * summary looks up the stored FTP_PROTOCOL, default "FTP", in protocolNames, so a value
	 * missing from the map gives a null summary. The test row is reset to enabled with its default
	 * title each time.
	 */
	public final void updateServerSummaries() {
		CloudServerConfig cloudServerConfig = CloudConfigManager.getFtpConfig();
		this.addressPreference.setTitle(TextUtils.isEmpty(cloudServerConfig.serverAddress) ? getString(R.string.cloud_server_address_ftp) : cloudServerConfig.serverAddress);
		this.usernamePreference.setTitle(TextUtils.isEmpty(cloudServerConfig.username) ? getString(R.string.cloud_username) : cloudServerConfig.username);
		this.protocolPreference.setSummary(this.protocolNames.get(AppPreferences.getInstance(AppContext.getContext()).getString(AppPreferences.CloudPreferenceKeys.FTP_PROTOCOL, "FTP")));
		this.testPreference.setEnabled(true);
		this.testPreference.setTitle(R.string.cloud_test_connection);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.cloud_new_pref_ftp);
		getActivity().setTitle(R.string.cloud_ftp);
		this.uploadSwitch = (SwitchPreference) findPreference("UPLOAD_TO_FTP_WHEN_RECORDING_FINISHED");
		this.uploadSwitch.setOnPreferenceClickListener(this);
		// The XML must declare this row as ListPreferenceClickAble or the cast fails.
		this.protocolPreference = (ListPreferenceClickAble) findPreference("FTP_PROTOCOL");
		this.addressPreference = (EditTextPreference) findPreference("FTP_ADRESS");
		this.usernamePreference = (EditTextPreference) findPreference("FTP_USERNAME");
		this.passwordPreference = (EditTextPreference) findPreference("FTP_PASSWORD");
		this.testPreference = findPreference("FTP_TEST");
		this.testPreference.setOnPreferenceClickListener(this);
		this.resyncPreference = findPreference("FTP_RESYNC");
		this.resyncPreference.setOnPreferenceClickListener(this);
		this.folderPreference = (EditTextPreference) findPreference("FTP_CLOUD_FOLDER");
		this.pendingUploadsPreference = findPreference("FTP_PENDING_UPLOADS");
		this.pendingUploadsPreference.setOnPreferenceClickListener(this);

		this.protocolNames = new HashMap<>();
		String[] encryptionNames = getResources().getStringArray(R.array.cloud_ftp_encryptions);
		String[] encryptionValues = getResources().getStringArray(R.array.cloud_ftp_encryptions_values);
		// Names and values pair by index. The values array needs at least as many entries as the
		// names array, and a repeated value keeps the later name.
		for (int i = 0; i < encryptionNames.length; i++) {
			this.protocolNames.put(encryptionValues[i], encryptionNames[i]);
		}
		// From Android O on, the upload-notification row is removed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PreferenceCategory cat = (PreferenceCategory) findPreference("FTP_UPLOAD_PREFERENCE_OTHER_SETTINGS");
			cat.removePreference(findPreference("FTP_UPLOAD_NOTIFICATION"));
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// The refresh runs inside the update bracket, as it writes the folder text.
		beginUpdate();
		refreshAll();
		endUpdate();


	}

}
