/*
 * Settings screen for emailing recordings automatically over SMTP. onCreate looks up every row by
 * the same keys that onPrefKeyChanged reacts to. Each change is checked, bad input is cleared with
 * a toast, and titles and summaries are rebuilt inside a beginUpdate/endUpdate bracket.
 * updateSummaries reads the current AutoEmailSettings from CloudConfigManager, so titles reflect
 * stored values rather than the widgets. Clicks on the test, last-result and pending-uploads rows
 * start a test send, share a failure message, or open the pending list.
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

import com.ixvevex.asr.AppUtils;
import com.ixvevex.cloud.AppContext;
import com.ixvevex.cloud.AppPreferences;
import com.ixvevex.cloud.AutoEmailSettings;
import com.ixvevex.cloud.CloudConfigManager;
import com.ixvevex.cloud.CloudServiceType;
import com.ixvevex.cloud.EmailResult;
import com.ixvevex.cloud.EmailServiceRegistry;
import com.ixvevex.cloud.MailService;
import com.ixvevex.cloud.TestEmailCallback;
import com.ixvevex.cloud.TestEmailTask;

public class AutoEmailFragment extends BaseSettingsFragment {
	/**
	 * Switch summary used when no sender address is shown; it is fixed once at construction.
	 */
	public final String defaultSummary;
	/**
	 * Preference rows, all null until onCreate looks them up.
	 */
	public SwitchPreference sendEmailSwitch;
	public EditTextPreference usernamePreference;
	public EditTextPreference passwordPreference;
	public EditTextPreference toPreference;
	public EditTextPreference subjectPreference;
	public EditTextPreference messagePreference;
	public Preference testPreference;
	public Preference lastResultPreference;
	public Preference pendingUploadsPreference;

	public AutoEmailFragment() {
		defaultSummary = EmailServiceRegistry.getDefaultSummary();
	}

	/**
	 * Static accessor returning the given fragment's test row.
	 */
	public static Preference getTestPreference(AutoEmailFragment fragment) {
		return fragment.testPreference;
	}

	@Override
	public void onPrefKeyChanged(String key) {
		if (key.equals("SEND_EMAIL_WHEN_RECORDING_FINISHED")) {
			// Turning the switch on enables the AUTO_EMAIL service only when the cloud is allowed;
			// otherwise the switch is forced back off and onCloudNotAllowed runs.
			beginUpdate();

			if (sendEmailSwitch.isChecked()) {
				if (AppContext.isCloudAllowed()) {
					setServiceEnabled(CloudServiceType.AUTO_EMAIL, true);
					Toast.makeText(getActivity(), R.string.cloud_connected, Toast.LENGTH_LONG).show();
				} else {
					sendEmailSwitch.setChecked(false);
					onCloudNotAllowed();
				}
			} else {
				setServiceEnabled(CloudServiceType.AUTO_EMAIL, false);
				Toast.makeText(getActivity(), R.string.cloud_disconnected, Toast.LENGTH_LONG).show();
			}
			endUpdate();

		}

		if (key.equals("SMTP_USERNAME")) {
			beginUpdate();
			// Reads the saved value from AppPreferences, not the widget. An address must pass
			// isValidEmail and map to a known mail service. A valid but unsupported address clears
			// the field without removing the key, while an invalid one also removes it.
			String username = AppPreferences.getInstance(AppContext.getContext()).getString(AppPreferences.CloudPreferenceKeys.SMTP_USERNAME, "");
			if (AppUtils.isValidEmail(username) && username.length() > 0) {
				MailService mailService = EmailServiceRegistry.findMailService(username);
				if (mailService == null) {
					Toast.makeText(getActivity(), R.string.cloud_auto_email_not_supported, Toast.LENGTH_SHORT).show();
					usernamePreference.setText("");
					if (AppUtils.debugEnabled) {
						AppUtils.getLogger().log("AutoEmailFragment", "SMTP_USERNAME mailservice is not supported");
					}
				} else if (AppUtils.debugEnabled) {
					AppUtils.getLogger().log("AutoEmailFragment", "SMTP_USERNAME mailservice is" + mailService.getName());
				}
			} else {
				Toast.makeText(getActivity(), R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
				usernamePreference.setText("");
				AppPreferences.getInstance(AppContext.getContext()).remove(AppPreferences.CloudPreferenceKeys.SMTP_USERNAME);
				if (AppUtils.debugEnabled) {
					AppUtils.getLogger().log("AutoEmailFragment", "SMTP_USERNAME is not a valid email");
				}

			}
			// Passes true whatever the switch state, so the switch summary shows the address if
			// one is saved.
			updateSummaries(true);
			endUpdate();
		}

		if (key.equals("SMTP_PASSWORD")) {
			beginUpdate();
			String password = AppPreferences.getInstance(AppContext.getContext()).getString(AppPreferences.CloudPreferenceKeys.SMTP_PASSWORD, "");
			// Only an empty password is rejected; any non-empty text is kept.
			if (password.length() == 0) {
				Toast.makeText(getActivity(), R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
				passwordPreference.setText("");
				AppPreferences.getInstance(AppContext.getContext()).remove(AppPreferences.CloudPreferenceKeys.SMTP_PASSWORD);
				if (AppUtils.debugEnabled) {
					AppUtils.getLogger().log("AutoEmailFragment", "SMTP_PASSWORD is not a password");
				}
			}
			updateSummaries(true);
			endUpdate();
		}

		if (key.equals("SMTP_TO")) {
			beginUpdate();
			String to = AppPreferences.getInstance(AppContext.getContext()).getString(AppPreferences.CloudPreferenceKeys.SMTP_TO, "");
			// An empty recipient is allowed and kept, so "" passes; only non-empty text that fails
			// isValidEmail is cleared and removed.
			if (!AppUtils.isValidEmail(to) && to.length() > 0) {
				Toast.makeText(getActivity(), R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
				toPreference.setText("");
				AppPreferences.getInstance(AppContext.getContext()).remove(AppPreferences.CloudPreferenceKeys.SMTP_TO);
				if (AppUtils.debugEnabled) {
					AppUtils.getLogger().log("AutoEmailFragment", "SMTP_TO is not a valid email");
				}

			}
			updateSummaries(true);
			endUpdate();
		}

		if (key.equals("SMTP_SUBJECT") || key.equals("SMTP_BODY_MESSAGE")) {
			beginUpdate();
			updateSummaries(true);
			endUpdate();
		}


	}

	/**
	 * Row titles show the stored value passed through AppUtils.truncate with a limit of 22, or the
	 * row's label when the value is empty. The switch summary shows the sender address only when
	 * the flag is true and an address is stored, else defaultSummary. The last-result summary maps
	 * SUCCESS to the ok text, FAIL and MISCONFIGURED to the not-ok text, and any other code to
	 * "...".
	 */
	public final void updateSummaries(boolean updateSendEmailSwitchSummary) {

		String lastResult;
		AutoEmailSettings autoEmailSettings = CloudConfigManager.getAutoEmailSettings();

		this.usernamePreference.setTitle(AppUtils.truncate(TextUtils.isEmpty(autoEmailSettings.email) ? getString(R.string.cloud_auto_email_email) : autoEmailSettings.email, 22));
		this.toPreference.setTitle(AppUtils.truncate(TextUtils.isEmpty(autoEmailSettings.to) ? getString(R.string.cloud_auto_email_to) : autoEmailSettings.to, 22));
		this.subjectPreference.setTitle(AppUtils.truncate(TextUtils.isEmpty(autoEmailSettings.subject) ? getString(R.string.cloud_auto_email_subject) : autoEmailSettings.subject, 22));
		this.messagePreference.setTitle(AppUtils.truncate(TextUtils.isEmpty(autoEmailSettings.message) ? getString(R.string.cloud_auto_email_message) : autoEmailSettings.message, 22));


		String email;
		if (updateSendEmailSwitchSummary) {
			if (!TextUtils.isEmpty(autoEmailSettings.email)) {
				email = autoEmailSettings.email;
			} else {
				email = this.defaultSummary;
			}

		} else {
			email = this.defaultSummary;
		}

		this.sendEmailSwitch.setSummary(email);

		switch (autoEmailSettings.lastResult) {
			case SUCCESS:
				lastResult = getString(R.string.cloud_auto_email_last_message_result_ok);
				break;

			case FAIL:
				lastResult = getString(R.string.cloud_auto_email_last_message_result_not_ok);
				break;

			case MISCONFIGURED:
				lastResult = getString(R.string.cloud_auto_email_last_message_result_not_ok);
				break;

			default:
				lastResult = "...";
				break;
		}
		this.lastResultPreference.setSummary(lastResult);
	}

	@Override
	public boolean handlePreferenceClick(Preference preference) {

		// isAdded guards only this branch. Only a FAIL or MISCONFIGURED result opens a share
		// chooser carrying lastResultMessage as plain text; clicking after a SUCCESS does nothing.
		if (preference == lastResultPreference && isAdded()) {
			AutoEmailSettings autoEmailSettings = CloudConfigManager.getAutoEmailSettings();
			if (autoEmailSettings.lastResult == EmailResult.ResultCode.FAIL ||
					autoEmailSettings.lastResult == EmailResult.ResultCode.MISCONFIGURED) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.cloud_auto_email_last_message_result));
				sendIntent.putExtra(Intent.EXTRA_TEXT, autoEmailSettings.lastResultMessage);
				sendIntent.setType("text/plain");
				getActivity().startActivity(Intent.createChooser(sendIntent, getActivity().getString(R.string.send)));
			}
		}
		if (preference == testPreference) {
			// A test runs only when the settings report themselves configured; otherwise a
			// connection-error toast shows.
			if (CloudConfigManager.getAutoEmailSettings().isConfigured())
				runTestEmail();
			else
				Toast.makeText(getActivity(), R.string.cloud_connection_error, Toast.LENGTH_SHORT).show();
		}
		if (preference == pendingUploadsPreference) {
			startActivity(CloudPendingUploadsActivity.createIntent(getActivity(), CloudServiceType.AUTO_EMAIL));
		}
		// Every click is reported as handled, matched or not.
		return true;
	}

	/**
	 * Passes the stored switch state, so a switched-off service shows defaultSummary even when an
	 * address is saved.
	 */
	public final void refreshSendSwitch() {
		updateSummaries(AppPreferences.getInstance(AppContext.getContext()).getBoolean(AppPreferences.CloudPreferenceKeys.SEND_EMAIL_WHEN_RECORDING_FINISHED, false));
	}

	public final void runTestEmail() {


		// Without connectivity no task starts; TestEmailTask gets a TestEmailCallback holding this
		// fragment.
		if (AppUtils.isInternetAvailable(getActivity())) {
			new TestEmailTask(getActivity(), new TestEmailCallback(this)).execute();


		} else {
			Toast.makeText(getActivity(), R.string.internet_conn_required, Toast.LENGTH_SHORT).show();
		}


	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.cloud_new_pref_autoemail);
		getActivity().setTitle(R.string.cloud_auto_email);

		this.sendEmailSwitch = (SwitchPreference) findPreference("SEND_EMAIL_WHEN_RECORDING_FINISHED");
		// Click listeners go to the switch, last-result, test and pending-upload rows; the text
		// fields get none.
		this.sendEmailSwitch.setOnPreferenceClickListener(this);
		this.usernamePreference = (EditTextPreference) findPreference("SMTP_USERNAME");
		this.passwordPreference = (EditTextPreference) findPreference("SMTP_PASSWORD");
		this.toPreference = (EditTextPreference) findPreference("SMTP_TO");
		this.subjectPreference = (EditTextPreference) findPreference("SMTP_SUBJECT");
		this.messagePreference = (EditTextPreference) findPreference("SMTP_BODY_MESSAGE");
		this.lastResultPreference = findPreference("LAST_EMAIL_RESULT");
		this.lastResultPreference.setOnPreferenceClickListener(this);
		this.testPreference = findPreference("AUTO_EMAIL_TEST");
		this.testPreference.setOnPreferenceClickListener(this);
		this.pendingUploadsPreference = findPreference("AUTO_EMAIL_PENDING_UPLOADS");
		this.pendingUploadsPreference.setOnPreferenceClickListener(this);
		// From Android O on, the upload-notification row is removed from its category.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PreferenceCategory cat = (PreferenceCategory) findPreference("AUTO_EMAIL_PREFERENCE_OTHER_SETTINGS");
			cat.removePreference(findPreference("AUTO_EMAIL_UPLOAD_NOTIFICATION"));
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Summaries are rebuilt on every resume from stored settings.
		refreshSendSwitch();
	}

}
