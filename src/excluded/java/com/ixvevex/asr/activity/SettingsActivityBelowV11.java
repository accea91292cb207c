/*
 * Builds and runs the settings screen for older platform versions using the classic preference
 * framework. onCreate inflates the preference XML, looks up each preference, removes entries that
 * no longer apply, filters the language list and registers two local broadcast receivers. onResume
 * registers this activity as the shared-preference listener and calls refreshPreferenceStates,
 * which rewrites titles, summaries and enabled states from App.getSettings();
 * onSharedPreferenceChanged checks edits and calls it again, and onPause unregisters the listener.
 * Clicks go through onPreferenceClick, which gates some features behind the premium flag and
 * starts cloud linking, resyncs, dialogs and external intents, whose results return through
 * onActivityResult keyed by request code.
 */
package com.ixvevex.asr.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import com.dropbox.sync.android.DbxAccountManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.ixvevex.asr.App;
import com.ixvevex.asr.R;
import com.ixvevex.asr.SwitchPreferenceCompact;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import unnamed.LocalBroadcast;
import unnamed.AppUtils;
import unnamed.Constants;
import unnamed.GcmBackendReceiver;
import unnamed.GcmErrorReceiver;
import unnamed.SmtpWarningListener;
import unnamed.DropboxUnlinkTask;
import unnamed.RateCancelListener;
import unnamed.RateOkListener;
import unnamed.GoogleDriveSyncRunnable;
import unnamed.AboutTask;
import unnamed.PremiumOkListener;
import unnamed.PremiumCancelListener;
import unnamed.FolderMoveTask;
import unnamed.DropboxHelper;
import unnamed.EmailProviderHelper;
import unnamed.PromoHelper;

/**
 * Acts as its own shared-preference listener and preference click listener, so the single
 * onSharedPreferenceChanged and onPreferenceClick methods dispatch on the preference key for every
 * preference that registers this activity.
 */
public class SettingsActivityBelowV11 extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    public String className = getClass().getName();
    public Context context;

    /**
     * Created once in onCreate as a non-cancelable dialog, shown when the promo notification
     * switch changes while online, and dismissed in onPause if it is still showing.
     */
    public ProgressDialog progressDialog;
    public SwitchPreferenceCompact promoNotificationPreference;

    /**
     * Both receivers are built at field initialisation with this activity, registered with
     * LocalBroadcast in onCreate and unregistered in onDestroy, so their lifetime matches the
     * activity's.
     */
    private BroadcastReceiver gcmBackendReceiver = new GcmBackendReceiver(this);

    private BroadcastReceiver gcmErrorReceiver = new GcmErrorReceiver(this);
    private Preference aboutPreference;
    private SwitchPreferenceCompact askFileNameOnStopPreference;
    private EditTextPreference autoStopRecordingPreference;
    private Preference dropboxLinkPreference;
    private ListPreference cloudUploadLimitPreference;
    private ListPreference bitratePreference;
    private SwitchPreferenceCompact deleteFromDropboxPreference;
    private Preference resyncDropboxPreference;
    private DbxAccountManager dropboxAccountManager;
    private SwitchPreferenceCompact dropboxWifiOnlyPreference;
    private ListPreference defaultMicPreference;
    private Preference googleDriveLinkPreference;
    private SwitchPreferenceCompact deleteFromGoogleDrivePreference;
    private Preference resyncGoogleDrivePreference;
    private SwitchPreferenceCompact googleDriveWifiOnlyPreference;
    private SwitchPreferenceCompact recordStereoPreference;
    private String recordingFolder;
    private Preference recordingFolderPreference;
    private String recordingFormat;
    private ListPreference recordingFormatPreference;
    private ListPreference sampleRatePreference;
    private SwitchPreferenceCompact soundsOnPreference;
    private SwitchPreferenceCompact sendEmailPreference;

    private EditTextPreference smtpBodyPreference;
    private Preference smtpLastResultPreference;
    private EditTextPreference smtpSubjectPreference;

    private EditTextPreference smtpToPreference;
    private EditTextPreference smtpUsernamePreference;
    private Preference nllAppsPreference;
    /**
     * Read once in onCreate from AppUtils.isPremium; onPreferenceClick tests it before allowing
     * the file-name prompt, auto email and both cloud link actions.
     */
    private Boolean premium = false;
    private int retryCount = 0;

    /**
     * Static accessor so helper classes that hold a reference to this activity can reach the
     * private Dropbox account manager.
     */
    public static DbxAccountManager getDropboxAccountManager(SettingsActivityBelowV11 settingsActivityBelowV11) {
        return settingsActivityBelowV11.dropboxAccountManager;
    }

    /**
     * Every findPreference result below is used without a null check, so each key must exist in
     * R.xml.activity_settings.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place before the activity builds its
        // window and preference views.
        setTheme(android.R.style.Theme_Black);
        super.onCreate(savedInstanceState);
        this.context = this;
        addPreferencesFromResource(R.xml.activity_settings);
        // Must be assigned before onResume, because refreshPreferenceStates calls hasLinkedAccount
        // on it.
        this.dropboxAccountManager = DropboxHelper.getAccountManager(this);
        this.aboutPreference = findPreference("ABOUT");
        // The about title is a format string filled with the installed version name.
        aboutPreference.setTitle(String.format(getString(R.string.about_and_help_tit), new Object[]{AppUtils.getVersionName(context)}));
        aboutPreference.setOnPreferenceClickListener(this);

        smtpUsernamePreference = (EditTextPreference) findPreference("SMTP_USERNAME");
        smtpToPreference = (EditTextPreference) findPreference("SMTP_TO");
        smtpSubjectPreference = (EditTextPreference) findPreference("SMTP_SUBJECT");
        smtpBodyPreference = (EditTextPreference) findPreference("SMTP_BODY_MESSAGE");

        smtpLastResultPreference = findPreference("LAST_SMTP_EMAIL_RESULT");
        soundsOnPreference = (SwitchPreferenceCompact) findPreference("SOUNDS_ON");
        // The sounds switch is taken off the screen below API level 9, so on those devices the
        // field still holds a preference that is no longer shown.
        if (Build.VERSION.SDK_INT < 9) {
            getPreferenceScreen().removePreference(soundsOnPreference);
        }
        sendEmailPreference = (SwitchPreferenceCompact) findPreference("SEND_EMAIL_WHEN_RECORDING_FINISHED");
        sendEmailPreference.setOnPreferenceClickListener(this);
        askFileNameOnStopPreference = (SwitchPreferenceCompact) findPreference("ASK_FOR_FILE_NAME_ON_STOP");
        askFileNameOnStopPreference.setOnPreferenceClickListener(this);
        this.dropboxLinkPreference = findPreference("DROPBOX_LINK");
        dropboxLinkPreference.setOnPreferenceClickListener(this);
        googleDriveLinkPreference = findPreference("GOOGLE_DRIVE_LINK");
        googleDriveLinkPreference.setOnPreferenceClickListener(this);
        this.deleteFromGoogleDrivePreference = (SwitchPreferenceCompact) findPreference("DELETE_FROM_GOOGLE_DRIVE");
        this.deleteFromDropboxPreference = (SwitchPreferenceCompact) findPreference("DELETE_FROM_DROPBOX");
        this.resyncDropboxPreference = findPreference("RE_SYNC_TO_DROBOX");
        resyncDropboxPreference.setOnPreferenceClickListener(this);
        this.dropboxWifiOnlyPreference = (SwitchPreferenceCompact) findPreference("DROPBOX_WIFI_ONLY");
        this.resyncGoogleDrivePreference = findPreference("RE_SYNC_TO_GOOGLE_DRIVE");
        resyncGoogleDrivePreference.setOnPreferenceClickListener(this);
        this.googleDriveWifiOnlyPreference = (SwitchPreferenceCompact) findPreference("GOOGLE_DRIVE_WIFI_ONLY");
        this.recordingFormatPreference = (ListPreference) findPreference("RECORDING_FORMAT");
        this.sampleRatePreference = (ListPreference) findPreference("SAMPLERATE");
        this.cloudUploadLimitPreference = (ListPreference) findPreference("CLOUD_UPLOAD_LIMIT");
        this.recordStereoPreference = (SwitchPreferenceCompact) findPreference("RECORD_STEREO");
        this.bitratePreference = (ListPreference) findPreference("BITRATE");
        this.defaultMicPreference = (ListPreference) findPreference("DEFAULT_MIC");
        this.recordingFolderPreference = findPreference("RECORDING_FOLDER");
        this.recordingFolderPreference.setOnPreferenceClickListener(this);

        nllAppsPreference = findPreference("NLL_APPS");
        nllAppsPreference.setOnPreferenceClickListener(this);



        final Preference rateMe = findPreference("RATE");
        rateMe.setOnPreferenceClickListener(this);
        final Preference buyMe = findPreference("BUY");
        buyMe.setOnPreferenceClickListener(this);
        final Preference translateMe = findPreference("TRANSLATE");
        translateMe.setOnPreferenceClickListener(this);

        this.autoStopRecordingPreference = (EditTextPreference) findPreference("AUTO_STOP_RECORDING");
        promoNotificationPreference = (SwitchPreferenceCompact) findPreference("PROMO_NOTIFICATION");

        this.premium = AppUtils.isPremium(Constants.PREMIUM_KEY, this);

        // Premium users never see the buy entry.
        if (premium) {
            getPreferenceScreen().removePreference(buyMe);
        }

        // The rate entry disappears once RATE_ME_CLICK_COUNT exceeds 3, that is from the fourth
        // tap onward; onPreferenceClick increments the count on each tap.
        if (App.getSettings().get("RATE_ME_CLICK_COUNT", Integer.valueOf(0)) > 3) {
            getPreferenceScreen().removePreference(rateMe);
        }

        // The locale list keeps only entries whose value appears in R.array.supported_languages;
        // entries and values are copied into parallel mutable lists so they can be pruned
        // together.
        final ListPreference appLocale = (ListPreference) findPreference("SELECTED_LOCALE");
        List<CharSequence> stringList = new ArrayList<>(Arrays.asList(appLocale.getEntries()));
        List<CharSequence> value = new ArrayList<>(Arrays.asList(appLocale.getEntryValues()));

        String[] supportedArray = getResources().getStringArray(R.array.supported_languages);
        final HashSet<String> supportedHash = new HashSet<>(Arrays.asList(supportedArray));
        // Walking backward keeps removals from shifting indexes not yet visited: with values [a,
        // b, c] where only b is unsupported, index 2 is kept, index 1 is removed from both lists,
        // then index 0 is checked unchanged.
        int i = stringList.size() - 1;
        while (i >= 0) {
            if (!supportedHash.contains(value.get(i))) {
                stringList.remove(i);
                value.remove(i);
            }
            i--;
        }

        // A zero-length array only fixes the element type, so toArray allocates a correctly sized
        // array for both entries and values.
        final CharSequence[] tmp = new CharSequence[0];
        final String selectedLocale = App.getSettings().get("SELECTED_LOCALE", "");
        appLocale.setEntries(stringList.toArray(tmp));
        appLocale.setEntryValues(value.toArray(tmp));
        // The stored locale is applied after the lists are replaced; if it is not among the
        // remaining values, getEntry returns null and the summary is cleared.
        appLocale.setValue(selectedLocale);
        appLocale.setSummary(appLocale.getEntry());

        // The two receivers listen for completion and error broadcasts, which arrive after the
        // promo notification register or unregister calls started in onSharedPreferenceChanged.
        LocalBroadcast.getInstance(this).registerReceiver(this.gcmBackendReceiver, new IntentFilter("com.ixvevex.asr.broadcast.GCM_BACKEND_REQUEST_COMPLETE"));
        LocalBroadcast.getInstance(this).registerReceiver(gcmErrorReceiver, new IntentFilter("com.ixvevex.broadcast.asr.GCM_SERVICE_ERROR"));

        // Built here once and reused for every promo registration change; setCancelable(false)
        // blocks the back key while it is showing.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.updating_recording_db));
        progressDialog.setCancelable(false);

    }


    /**
     * Unregisters the receivers registered in onCreate, before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcast.getInstance(this).unregisterReceiver(this.gcmBackendReceiver);
        LocalBroadcast.getInstance(this).unregisterReceiver(this.gcmErrorReceiver);
        super.onDestroy();
    }

    /**
     * Undoes the listener registration from onResume, so changes made while the screen is hidden
     * do not call back into this activity.
     */
    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        // Reset these here if format is not wav
        if (!AppUtils.isWavFormat(this.recordingFormat)) {
            // recordingFormat is filled in by refreshPreferenceStates during onResume, so it holds
            // the last format shown on screen when these four values are zeroed.
            App.getSettings().put("CURRENT_GAIN", Integer.valueOf(0));
            App.getSettings().put("SKIP_SILENCE", Boolean.valueOf(false));
            App.getSettings().put("SKIP_SILENCE_THRESHOLD", Integer.valueOf(0));
            App.getSettings().put("SKIP_SILENCE_SECONDS_THRESHOLD", Integer.valueOf(0));
        }

        // Prevents a still-open progress dialog from outliving the visible screen.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onPause();
    }

    /**
     * The listener is registered before the refresh so any later change is both stored and
     * reflected in the titles.
     */
    @Override
    protected void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        refreshPreferenceStates();
    }

    /**
     * Joins a label and a value as "label (value)"; for example "Sample rate" and "44100" give
     * "Sample rate (44100)", and a null entry is rendered by string concatenation as "(null)".
     */
    private static String withParenthesizedValue(String str, CharSequence str2) {
        return str + " (" + str2 + ")";
    }

    /**
     * Rewrites titles, summaries, list entries and enabled states from App.getSettings(); it runs
     * on resume, after every preference change and after link, unlink and folder changes.
     */
    private void refreshPreferenceStates() {
        // Each SMTP field falls back to its resource default both when the key is missing and when
        // an empty string is stored.
        String smtpUsername = App.getSettings().get("SMTP_USERNAME", getString(R.string.auto_email_username));
        if (smtpUsername.equals("")) {
            smtpUsername = getString(R.string.auto_email_username);
        }
        String smtpTo = App.getSettings().get("SMTP_TO", getString(R.string.auto_email_to));
        if (smtpTo.equals("")) {
            smtpTo = getString(R.string.auto_email_to);
        }
        String smtpSubject = App.getSettings().get("SMTP_SUBJECT", getString(R.string.auto_email_subject));
        if (smtpSubject.equals("")) {
            smtpSubject = getString(R.string.auto_email_subject);
        }
        String smtpBody = App.getSettings().get("SMTP_BODY_MESSAGE", getString(R.string.auto_email_body));
        if (smtpBody.equals("")) {
            smtpBody = getString(R.string.auto_email_body);
        }

        // SMTP titles are cut to 22 characters by AppUtils.truncate so long addresses and texts
        // fit on one row.
        final int MAX_EMAIL_LENGTH = 22;

        smtpUsernamePreference.setTitle(AppUtils.truncate(smtpUsername, MAX_EMAIL_LENGTH));
        smtpToPreference.setTitle(AppUtils.truncate(smtpTo, MAX_EMAIL_LENGTH));
        smtpSubjectPreference.setTitle(AppUtils.truncate(smtpSubject, MAX_EMAIL_LENGTH));
        smtpBodyPreference.setTitle(AppUtils.truncate(smtpBody, MAX_EMAIL_LENGTH));

        // The last send result defaults to 2, shown as "..."; 1 shows the success text, and any
        // other value shows the failure text followed by the stored error message.
        int smtpLastResult = App.getSettings().get("LAST_SMTP_EMAIL_RESULT", Integer.valueOf(2));
        String emailMessageSummarry = "";
        if (smtpLastResult == 2) {
            emailMessageSummarry = "...";
        } else if (smtpLastResult == 1) {
            emailMessageSummarry = getString(R.string.auto_email_last_message_result_ok);
        } else {
            String errorMessage = App.getSettings().get("LAST_SMTP_EMAIL_RESULT_MESSAGE", "");
            emailMessageSummarry = getString(R.string.auto_email_last_message_result_not_ok) + ". " + errorMessage;
        }
        smtpLastResultPreference.setSummary(emailMessageSummarry);
        // Installs not marked legacy get the new-install format list, using the same strings for
        // displayed entries and stored values.
        if (!App.getSettings().get(Constants.LEGACY_INSTALL, false)) {
            String[] formatsArray = getResources().getStringArray(R.array.RecordingFormatsNewInstall);
            recordingFormatPreference.setEntries(formatsArray);
            recordingFormatPreference.setEntryValues(formatsArray);
        }

        // getEntry reflects the preference's current value, so each title shows the chosen option
        // in parentheses.
        this.cloudUploadLimitPreference.setTitle(SettingsActivityBelowV11.withParenthesizedValue(getString(R.string.settings_cloud_upload_limit_tit), this.cloudUploadLimitPreference.getEntry()));
        this.recordingFolder = App.getSettings().get("RECORDING_FOLDER", Constants.DEFAULT_RECORDING_FOLDER);
        this.recordingFolderPreference.setSummary(this.recordingFolder);
        // Cached here for onPause and for the format checks below, and also used by
        // onActivityResult as the old folder path.
        this.recordingFormat = App.getSettings().get("RECORDING_FORMAT", Constants.DEFAULT_RECORDING_FORMAT);
        this.recordingFormatPreference.setTitle(SettingsActivityBelowV11.withParenthesizedValue(getString(R.string.settings_recording_format_tit), this.recordingFormat));
        this.sampleRatePreference.setTitle(SettingsActivityBelowV11.withParenthesizedValue(getString(R.string.settings_sample_rate_tit), this.sampleRatePreference.getEntry()));
        this.bitratePreference.setTitle(SettingsActivityBelowV11.withParenthesizedValue(getString(R.string.settings_bit_rate_tit), this.bitratePreference.getEntry()));
        this.defaultMicPreference.setTitle(SettingsActivityBelowV11.withParenthesizedValue(getString(R.string.settings_default_mic_tit), this.defaultMicPreference.getEntry()));

        // The auto-stop title shows the raw stored string, which defaults to "0".
        String autoRecStop = App.getSettings().get("AUTO_STOP_RECORDING", "0");
        this.autoStopRecordingPreference.setTitle(SettingsActivityBelowV11.withParenthesizedValue(getString(R.string.rec_auto_stop_tit), autoRecStop));


        final String[] formatsWithoutBitratesupport = getResources().getStringArray(R.array.RecordingFormatsWithoutBitrateSupport);
        // Each non-matching entry re-enables the bitrate list and a match disables it and stops
        // the loop, so it ends disabled only when the current format is listed; an empty array
        // leaves its state unchanged.
        for (int i = 0; i < formatsWithoutBitratesupport.length; i++) {
            if (formatsWithoutBitratesupport[i].equals(this.recordingFormat)) {
                bitratePreference.setEnabled(false);
                break;
            }
            bitratePreference.setEnabled(true);
        }

        // Same pattern as the bitrate loop, applied together to the sample rate list and the
        // stereo switch.
        final String[] formatsWithoutSampleRateAndStereoSupport = getResources().getStringArray(R.array.RecordingFormatsWithoutSampleRateAndStereoSupport);
        for (int i = 0; i < formatsWithoutSampleRateAndStereoSupport.length; i++) {
            if (formatsWithoutSampleRateAndStereoSupport[i].equals(this.recordingFormat)) {
                sampleRatePreference.setEnabled(false);
                recordStereoPreference.setEnabled(false);
                break;
            }
            sampleRatePreference.setEnabled(true);
            recordStereoPreference.setEnabled(true);
        }


        // The link entry reads disconnect or connect, and the three Dropbox options are enabled
        // only while an account is linked.
        if (dropboxAccountManager.hasLinkedAccount()) {
            this.dropboxLinkPreference.setTitle(R.string.disconnect);
            this.deleteFromDropboxPreference.setEnabled(true);
            this.resyncDropboxPreference.setEnabled(true);
            dropboxWifiOnlyPreference.setEnabled(true);
        } else {
            this.dropboxLinkPreference.setTitle(R.string.connect);
            this.deleteFromDropboxPreference.setEnabled(false);
            this.resyncDropboxPreference.setEnabled(false);
            dropboxWifiOnlyPreference.setEnabled(false);
        }


        // Google Drive counts as linked whenever a non-empty account name is stored; clearing the
        // name is how it is unlinked.
        final String googleDriveAccountName = App.getSettings().get("GOOGLE_DRIVE_ACCOUNTNAME", "");
        if (!googleDriveAccountName.equals("")) {
            googleDriveLinkPreference.setTitle(R.string.disconnect);
            deleteFromGoogleDrivePreference.setEnabled(true);
            resyncGoogleDrivePreference.setEnabled(true);
            this.googleDriveWifiOnlyPreference.setEnabled(true);
        } else {
            googleDriveLinkPreference.setTitle(R.string.connect);
            deleteFromGoogleDrivePreference.setEnabled(false);
            resyncGoogleDrivePreference.setEnabled(false);
            this.googleDriveWifiOnlyPreference.setEnabled(false);
        }


    }

    /**
     * The home button starts MainActivity and finishes this screen instead of relying on the
     * default up navigation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Keys are tested one after another, and every change, whatever its key, ends with a refresh
     * and a backup notification.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {


        // The switch is already saved when this runs, so the stored value is the new state the
        // user chose.
        if (key.equals("PROMO_NOTIFICATION")) {
            boolean promo_notification_enabled = App.getSettings().get("PROMO_NOTIFICATION", false);
            // Online, the progress dialog is shown and registration or unregistration starts;
            // offline, the switch is flipped back.
            if (AppUtils.isOnline(context)) {
                progressDialog.show();
                if (promo_notification_enabled) {
                    PromoHelper.register(context, "YOUR_GCM_SENDER_ID", false);
                } else {
                    PromoHelper.unregister(context, null, false);
                }


            } else {
                Toast.makeText(context, R.string.internet_conn_required, Toast.LENGTH_SHORT).show();
                // The listener is detached while the switch is reverted so the revert does not
                // re-enter this method as a new change, then reattached.
                this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
                promoNotificationPreference.setChecked(!promo_notification_enabled);
                this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            }
        }
        // Applies the music library setting to the current recording folder path.
        if (key.equals("MUSIC_LIBRARY")) {
            AppUtils.updateMusicLibraryVisibility(App.getSettings().get("MUSIC_LIBRARY", Boolean.valueOf(true)), AppUtils.getRecordingFolder().getAbsolutePath());
        }
        if (key.equals("AUTO_STOP_RECORDING")) {
            String autoRecStop = App.getSettings().get("AUTO_STOP_RECORDING", "0");
            int value = AppUtils.parseInt(autoRecStop, 0);
            // Stored values from 1 to 4 show a warning and are reset to "0"; 0 and values of 5 or
            // more are accepted, and text that AppUtils.parseInt cannot read counts as 0.
            if (value > 0 && value < 5) {
                Toast.makeText(context, R.string.rec_auto_stop_warn, Toast.LENGTH_SHORT).show();
                App.getSettings().put("AUTO_STOP_RECORDING", "0");
            } else {
                this.autoStopRecordingPreference.setTitle(SettingsActivityBelowV11.withParenthesizedValue(getString(R.string.rec_auto_stop_tit), autoRecStop));
                new StringBuilder("New auto stop recording value is:").append(autoRecStop);
                AppUtils.log();
            }
        }

        if (key.equals("SMTP_USERNAME")) {
            String userName = App.getSettings().get("SMTP_USERNAME", "");
            // A valid address is kept only if EmailProviderHelper maps it to one of the three
            // provider names tested below; otherwise the text is cleared.
            if (AppUtils.isValidEmail(userName) && userName.length() > 0) {
                String uProvider = EmailProviderHelper.getProvider(userName);
                if (!uProvider.equals("hotmail") && !uProvider.equals("gmail") && !uProvider.equals("yandex") && userName.length() > 0) {
                    Toast.makeText(context, R.string.auto_email_not_supported, Toast.LENGTH_SHORT).show();
                    this.smtpUsernamePreference.setText("");
                }
            } else {
                // An invalid username reopens its editor by simulating a tap on the AUTO_EMAIL
                // screen, using the preference's order as its list position.
                PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("AUTO_EMAIL");
                preferenceScreen.onItemClick(null, null, this.smtpUsernamePreference.getOrder(), 0);
            }
        }
        if (key.equals("SMTP_TO")) {
            String smtpTo = App.getSettings().get("SMTP_TO", "");
            // An empty recipient is accepted; only a non-empty invalid address reopens its editor
            // the same way.
            if (!AppUtils.isValidEmail(smtpTo) && smtpTo.length() > 0) {
                PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("AUTO_EMAIL");
                preferenceScreen.onItemClick(null, null, this.smtpToPreference.getOrder(), 0);
            }
        }
        refreshPreferenceStates();
        // Tells the platform backup service that settings changed so they are included in the next
        // backup pass.
        new BackupManager(this.context).dataChanged();
    }


    /**
     * Each key has its own if block; keys are distinct, so at most one block runs per click.
     */
    @Override
    public boolean onPreferenceClick(final Preference preference) {
        final String key = preference.getKey();

        // Non-premium users get the switch forced back off in storage and on screen, then the
        // premium dialog.
        if (key.equals("ASK_FOR_FILE_NAME_ON_STOP") && !this.premium) {
            App.getSettings().put("ASK_FOR_FILE_NAME_ON_STOP", Boolean.valueOf(false));
            this.askFileNameOnStopPreference.setChecked(false);
            showPremiumDialog();
        }

        if (key.equals("SEND_EMAIL_WHEN_RECORDING_FINISHED")) {
            if (!this.premium) {
                App.getSettings().put("SEND_EMAIL_WHEN_RECORDING_FINISHED", Boolean.valueOf(false));
                this.sendEmailPreference.setChecked(false);
                showPremiumDialog();
            } else {
                // For premium users the stored value is already the new state, so the reminder
                // dialog appears only when auto email has just been turned on.
                final boolean smtpChecked = App.getSettings().get("SEND_EMAIL_WHEN_RECORDING_FINISHED", Boolean.valueOf(false));
                if (smtpChecked == true) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.warning);
                    builder.setMessage(R.string.auto_email_do_not_forget).setPositiveButton(R.string.ok, new SmtpWarningListener(this)).show();
                }
            }
        }
        // Linked accounts are unlinked by an async task, and the screen is refreshed right after
        // starting it; unlinked accounts start the Dropbox link flow.
        if (key.equals("DROPBOX_LINK")) {
            if (!this.premium) {
                showPremiumDialog();
            } else if (this.dropboxAccountManager.hasLinkedAccount()) {
                new DropboxUnlinkTask(this).execute(new Void[0]);
                Toast.makeText(this, R.string.disconnected, Toast.LENGTH_LONG).show();
                refreshPreferenceStates();
            } else {
                // Request code 88888 is matched in onActivityResult, which shows a toast on
                // success and refreshes the screen.
                this.dropboxAccountManager.startLink(this, (int) 88888);
            }
        }
        if (key.equals("RE_SYNC_TO_DROBOX")) {
            final boolean wifiOnly = App.getSettings().get("DROPBOX_WIFI_ONLY", Boolean.valueOf(true));
            final boolean currentlyOnWifi = AppUtils.isOnWifi(this);
            // Resync goes ahead when wifi-only is off or the device is on wifi; wifi-only defaults
            // to true, so with no stored value and no wifi the user is asked to connect.
            final boolean continueProcess = (!wifiOnly || currentlyOnWifi) ? true : false;
            if (continueProcess) {
                // The prepare step runs before the resync is started.
                DropboxHelper.prepareResync();
                DropboxHelper.startResync();
                Toast.makeText(this, R.string.sync_started, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.connect_to_wifi, Toast.LENGTH_SHORT).show();
            }
        }
        // Connecting opens the account chooser; disconnecting only clears the stored account name
        // and refreshes the screen.
        if (key.equals("GOOGLE_DRIVE_LINK")) {
            if (!this.premium) {
                showPremiumDialog();
            } else {
                final String googleDriveAccountName = App.getSettings().get("GOOGLE_DRIVE_ACCOUNTNAME", "");
                if (googleDriveAccountName.equals("")) {
                    startGoogleAccountChooser();
                } else {
                    App.getSettings().put("GOOGLE_DRIVE_ACCOUNTNAME", "");
                    Toast.makeText(this, R.string.disconnected, Toast.LENGTH_SHORT).show();
                    refreshPreferenceStates();
                }
            }
        }
        // The about dialog is built by an async task that receives this activity.
        if (key.equals("ABOUT")) {
            new AboutTask(this, (byte) 0).execute(new Void[0]);
        }
        // Same wifi rule as the Dropbox resync, using the Google Drive wifi-only flag.
        if (key.equals("RE_SYNC_TO_GOOGLE_DRIVE")) {
            final boolean wifiOnly = App.getSettings().get("GOOGLE_DRIVE_WIFI_ONLY", Boolean.valueOf(true));
            final boolean currentlyOnWifi = AppUtils.isOnWifi(this);
            final boolean continueProcess = (!wifiOnly || currentlyOnWifi) ? true : false;
            if (continueProcess) {
                final String googleDriveAccountName = App.getSettings().get("GOOGLE_DRIVE_ACCOUNTNAME", "");
                // The Drive sync runs on a new background thread with the stored account name, so
                // the click handler returns at once.
                Thread thread = new Thread(new GoogleDriveSyncRunnable(this, googleDriveAccountName));
                thread.start();
                Toast.makeText(this, R.string.sync_started, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.connect_to_wifi, Toast.LENGTH_SHORT).show();
            }

        }

        // The rating dialog is shown and the tap counter incremented on each tap; onCreate removes
        // the entry once the counter passes 3.
        if (key.equals("RATE")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.rate_tit);
            builder.setMessage(R.string.rate_sum).setPositiveButton(R.string.yes, new RateOkListener(this)).setNegativeButton(R.string.no, new RateCancelListener(this)).show();
            final int rate_me_click = App.getSettings().get("RATE_ME_CLICK_COUNT", Integer.valueOf(0));
            App.getSettings().put("RATE_ME_CLICK_COUNT", Integer.valueOf(rate_me_click + 1));
        }
        if (key.equals("BUY")) {
            AppUtils.openPurchasePage(this);
        }
        if (key.equals("TRANSLATE")) {
            // The inner catch covers a device with no app to handle the chooser; the outer catch
            // turns any other failure while building the intent into a toast.
            try {
                Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:")); // only email apps should handle this
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"translate@app.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "ASR Translation");
                intent.putExtra(Intent.EXTRA_TEXT, "I would like to translate ASR to:");
                try {
                    startActivity(Intent.createChooser(intent, getString(R.string.send)));
                } catch (ActivityNotFoundException err) {
                    Toast.makeText(this, R.string.no_app_found, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception err) {
                Toast.makeText(this, R.string.no_market, Toast.LENGTH_LONG).show();
            }
        }
        // A move still flagged in progress blocks choosing another folder; otherwise the folder
        // browser opens at the current recording folder.
        if (key.equals("RECORDING_FOLDER")) {
            boolean currentlyMovingRecordings = App.getSettings().get("CURRENTLY_MOVING_RECORDINGS", Boolean.valueOf(false));
            if (currentlyMovingRecordings) {
                Toast.makeText(this, R.string.moving_recordings, Toast.LENGTH_SHORT).show();
            } else {
                Bundle b = new Bundle();
                Intent i = new Intent(this.context, FileBrowserActivity.class);
                b.putString("directoryPath", AppUtils.getRecordingFolder().getAbsolutePath());
                i.putExtras(b);
                // Request code 0 is handled in onActivityResult, which reads the chosen path from
                // the "directoryPathRet" extra.
                startActivityForResult(i, 0);
            }
        }

        // Opens a store search; any exception, such as no store app being installed, shows a
        // toast.
        if (key.equals("NLL_APPS")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExamplePublisher"));
                // FLAG_ACTIVITY_NO_HISTORY keeps the store screen out of the back stack, so
                // returning lands back on this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(context, R.string.no_market, Toast.LENGTH_LONG).show();

            }
        }
        // Returning false lets each preference's default click handling still run, such as
        // toggling a switch or opening an edit dialog.
        return false;
    }

    /**
     * Asks for an account with the Drive OAuth scope; the chosen name comes back under request
     * code 93746.
     */
    private void startGoogleAccountChooser() {
        try {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, "https://www.googleapis.com/auth/drive");
            startActivityForResult(credential.newChooseAccountIntent(), 93746);
        } catch (Exception error) {
            Toast.makeText(this, R.string.no_app_found, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The back key is handled like the home button: it opens MainActivity and finishes this
     * activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * All handling sits inside the null check on data, so results that return no intent do nothing
     * beyond the super call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            new StringBuilder("Activity requestCode code: ").append(requestCode);
            AppUtils.log();
            new StringBuilder("Activity resultCode code: ").append(resultCode);
            AppUtils.log();
            // A result code of -1 is Activity.RESULT_OK.
            if (requestCode == 0 && resultCode == -1) {
                String newRecordingFolder = data.getStringExtra("directoryPathRet");
                new StringBuilder("New recording folder: ").append(newRecordingFolder);
                AppUtils.log();
                // Nothing happens when the browser returns no path or the same folder that is
                // already set.
                if (!(newRecordingFolder == null || this.recordingFolder.equals(newRecordingFolder))) {
                    // Write access is tested by creating an "asr-tmp" directory inside the chosen
                    // folder and deleting it again on success.
                    final File newRecordingFolderHandler = new File(newRecordingFolder, "asr-tmp");
                    new StringBuilder("Test write access: ").append(newRecordingFolderHandler.getAbsolutePath());
                    AppUtils.log();
                    if (newRecordingFolderHandler.mkdirs()) {
                        newRecordingFolderHandler.delete();
                        // The new folder is stored first; the recordingFolder field still holds
                        // the old path until refreshPreferenceStates runs below.
                        App.getSettings().put("RECORDING_FOLDER", newRecordingFolder);
                        new StringBuilder("Old recording folder: ").append(this.recordingFolder);
                        AppUtils.log();
                        // The move task gets only the new path and runs in the background while
                        // the screen refreshes.
                        if (this.recordingFolder != null) {
                            new FolderMoveTask(this, (byte) 0).execute(new String[]{newRecordingFolder});
                        }
                        refreshPreferenceStates();
                    } else {
                        Toast.makeText(this.context, R.string.create_folder_error_no_write_access, Toast.LENGTH_LONG).show();
                    }
                }
            }
            // Returning from the Dropbox link flow always refreshes the screen, so the link title
            // and option states match the account state even when linking was cancelled.
            if (requestCode == 88888) {
                if (resultCode == -1) {
                    Toast.makeText(this, R.string.connected, Toast.LENGTH_LONG).show();
                }
                refreshPreferenceStates();
            }
            // The chosen account name comes from the "authAccount" extra and is stored only when
            // present; the next refresh then shows Drive as linked.
            if (requestCode == 93746 && resultCode == -1 && data != null && data.getExtras() != null) {
                String destOauth2DriveAccount = data.getStringExtra("authAccount");
                new StringBuilder("drive account name: ").append(destOauth2DriveAccount);
                AppUtils.log();
                if (destOauth2DriveAccount != null) {
                    App.getSettings().put("GOOGLE_DRIVE_ACCOUNTNAME", destOauth2DriveAccount);
                }
            }
            // A successful result opens the account chooser only if no account name is stored; any
            // other result clears the stored name, which shows Drive as unlinked.
            if (requestCode == 3254) {
                if (resultCode == -1) {
                    AppUtils.log();
                    final String currentAccountName = App.getSettings().get("GOOGLE_DRIVE_ACCOUNTNAME", "");
                    if (currentAccountName.equals("")) {
                        startGoogleAccountChooser();
                    }
                } else {
                    App.getSettings().put("GOOGLE_DRIVE_ACCOUNTNAME", "");
                    AppUtils.log();
                }
            }

        }
    }


    /**
     * Offers the purchase as a yes/no dialog whose buttons use listeners built with this activity.
     */
    private void showPremiumDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.license);
        builder.setMessage(R.string.premium_feature).setPositiveButton(R.string.yes, new PremiumOkListener(this)).setNegativeButton(R.string.no, new PremiumCancelListener(this)).show();
    }


}
