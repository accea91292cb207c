/*
 * Presents the app's settings screen and keeps it in step with stored settings and linked cloud
 * accounts. onCreate inflates the preference XML, and preparePreferences binds the preferences to
 * fields and trims the language list. setSummuries rewrites titles and enables or disables options
 * by recording format and cloud link state; it runs on resume, after setting changes and after
 * several activity results. Clicks arrive in onPreferenceClick, which gates some features on an
 * installed pro licence and starts account linking, re-syncs, store, email and folder-chooser
 * activities; their results come back through onActivityResult. Choosing a new recording folder
 * moves the recorded files in a background task guarded by the CURRENTLY_MOVING_RECORDINGS
 * setting, then rescans the folder.
 */
package com.ixvevex.asr.activity;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.dropbox.sync.android.DbxAccountManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.ixvevex.asr.App;
import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.AsyncTaskCompleteListener;
import com.ixvevex.asr.DBUpdaterAsync;
import com.ixvevex.asr.R;
import com.ixvevex.asr.model.RecordingFile;
import com.ixvevex.cloud.Dropbox;
import com.ixvevex.cloud.GoogleDrive;
import com.ixvevex.cloud.MailSender;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Preference activity that serves as the shared-preference change listener, registered only
 * between onResume and onPause, and as the click listener for the preferences wired in
 * preparePreferences. The deprecation suppression covers PreferenceActivity methods such as
 * addPreferencesFromResource and findPreference.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * Log tag holding the runtime class name, used by the log calls in onActivityResult and
     * FileMoverTask.
     */
    String tag = getClass().getName();

    /**
     * Request codes for the Drive account picker and Drive authorization screens. onActivityResult
     * tells results apart only by request code, so these must differ from each other and from
     * DROPBOX_REQUEST_CODE and REQUEST_RECORDING_DIRECTORY.
     */
    static final int DRIVE_REQUEST_ACCOUNT_PICKER = 93746;
    static final int DRIVE_REQUEST_AUTHORIZATION = 3254;
    /**
     * Preference handles assigned in preparePreferences. setSummuries and the listeners
     * dereference them, so they are null until that method has run.
     */
    Preference DROPBOX_LINK, GOOGLE_DRIVE_LINK, ABOUT;
    Preference RE_SYNC_TO_DROBOX, RE_SYNC_TO_GOOGLE_DRIVE;
    ListPreference DEFAULT_MIC, RECORDING_FORMAT, SAMPLERATE, CLOUD_UPLOAD_LIMIT, BITRATE;
    CheckBoxPreference RECORD_STEREO;
    CheckBoxPreference SOUNDS_ON;
    Preference RECORDING_FOLDER, LAST_SMTP_EMAIL_RESULT;
    CheckBoxPreference DELETE_FROM_GOOGLE_DRIVE, DELETE_FROM_DROPBOX, DROPBOX_WIFI_ONLY, GOOGLE_DRIVE_WIFI_ONLY;
    EditTextPreference AUTO_STOP_RECORDING, SMTP_USERNAME, SMTP_TO, SMTP_SUBJECT, SMTP_BODY_MESSAGE;
    CheckBoxPreference SEND_EMAIL_WHEN_RECORDING_FINISHED;//key = "SEND_EMAIL_WHEN_RECORDING_FINISHED"
    CheckBoxPreference ASK_FOR_FILE_NAME_ON_STOP;//key = "ASK_FOR_FILE_NAME_ON_STOP"
    /**
     * The format is read by setSummuries and checked again in onPause to decide whether gain and
     * skip-silence settings are reset.
     */
    String currentRecordingFormat, currentCpu;
    Context mContext;
    /**
     * Stays false until preparePreferences checks for the pro package; onPreferenceClick uses it
     * to block pro-only options.
     */
    private Boolean isProInstalled = false;
    /**
     * Request code 0 for the folder chooser; onActivityResult also requires result code 1 from
     * that activity.
     */
    private int REQUEST_RECORDING_DIRECTORY = 0;
    /**
     * Passed to the Dropbox account manager's startLink and matched in onActivityResult.
     */
    private final int DROPBOX_REQUEST_CODE = 88888;
    /**
     * Fetched in onCreate; its hasLinkedAccount decides the Dropbox link title and which Dropbox
     * options are enabled.
     */
    private DbxAccountManager mAccountManager;
    /**
     * Folder shown by the last setSummuries call. onActivityResult compares it with the chosen
     * folder to decide whether files must be moved.
     */
    private String currentRecordingFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved language is applied first, ahead of inflating the preference XML below.
        App.setLanguage(this, App.getLanguage());
        //set theme for pre 14 versions
        if (Build.VERSION.SDK_INT >= 6 && Build.VERSION.SDK_INT < 14) {
            // Only API levels 6 to 13 take this branch; there the plain black platform theme is
            // set and the support action bar is hidden.
            setTheme(android.R.style.Theme_Black);
            getSupportActionBar().hide();
        }

        super.onCreate(savedInstanceState);
        //set keep screen on
        if (App.getAppSettings().getSettingBoolean("KEEP_SCREEN_ON", true)) {
            // KEEP_SCREEN_ON defaults to true, so with no stored value the window keeps the screen
            // on while this screen is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Kept for toasts, dialogs and the BackupManager, including calls from the inner task and
        // listener classes.
        mContext = this;

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Portrait lock follows ALWAYS_PORTRAIT, which defaults to false.
        AppHelper.setActivityOrientation(this, App.getAppSettings().getSettingBoolean("ALWAYS_PORTRAIT", false));
        // Must come before preparePreferences, because every findPreference lookup there depends
        // on this XML.
        addPreferencesFromResource(R.xml.activity_settings);
        // Set before onResume, where setSummuries calls hasLinkedAccount on it.
        mAccountManager = Dropbox.getAccountManager(this);
        preparePreferences();
    }


    //GA START
    @Override
    public void onStart() {
        // Reports a screen view to the analytics tracker under this class's canonical name each
        // time the activity starts.
        super.onStart();
        Tracker t = ((App) App.getContext()).getTracker();
        // Set screen name.
        t.setScreenName(getClass().getCanonicalName());

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //GA END


    @Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onResume, so settings written while
        // the screen is hidden are not handled by onSharedPreferenceChanged.
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);

        //reset gain and skip silence settings if the current format doesn't support them
        if (!AppHelper.doesRecordingFormatSupportGainAndPause(currentRecordingFormat)) {
            // Uses the format last read by setSummuries. When that format does not support gain
            // and pause, gain and both thresholds are set to 0 and skip silence to false on
            // leaving the screen.
            App.getAppSettings().saveSettingInt("CURRENT_GAIN", 0);
            App.getAppSettings().saveSettingBoolean("SKIP_SILENCE", false);
            App.getAppSettings().saveSettingInt("SKIP_SILENCE_THRESHOLD", 0);
            App.getAppSettings().saveSettingInt("SKIP_SILENCE_SECONDS_THRESHOLD", 0);
        }

    }

    @Override
    protected void onResume() {
        // Registration comes before setSummuries, so titles are rebuilt from current values and
        // later changes keep them up to date.
        super.onResume();
        // Set up a listener whenever a key changes
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);

        setSummuries();

    }

    /**
     * Builds "title (value)". For example, "Sample rate" with entry "44100" gives "Sample rate
     * (44100)". A null entry, which ListPreference.getEntry returns when the stored value matches
     * no entry, is appended as "null".
     */
    private String joinTitle(String tit, CharSequence charSequence) {

        return new StringBuilder(String.valueOf(tit)).append(" (").append(charSequence).append(")").toString();
    }

    /**
     * Rebuilds titles, summaries and enabled states from stored settings. It can be called any
     * number of times and is called on resume, after each preference change, after folder and
     * Dropbox results, and after Dropbox unlink or Drive disconnect.
     */
    private void setSummuries() {

        setAutoEmailTitles();

        //new installs get a restricted list of recording formats
        boolean isAppPreviouslyInstalled = App.getAppSettings().getSettingBoolean(AppSettings.IS_APP_PREVIOUSLY_INSTALLED, false);
        // On a fresh install the format list is replaced by RecordingFormatsNewInstall, with the
        // same strings used as labels and stored values. Earlier installs keep the list from the
        // XML.
        if (!isAppPreviouslyInstalled) {
            CharSequence[] recFormats = getResources().getStringArray(R.array.RecordingFormatsNewInstall);
            RECORDING_FORMAT.setEntries(recFormats);
            RECORDING_FORMAT.setEntryValues(recFormats);
        }


        // getEntry gives the label matching the stored upload limit value.
        CLOUD_UPLOAD_LIMIT.setTitle(joinTitle(getString(R.string.settings_cloud_upload_limit_tit), CLOUD_UPLOAD_LIMIT.getEntry()));

        // Saved here so onActivityResult can tell whether a newly chosen folder differs from this
        // one.
        currentRecordingFolder = App.getAppSettings().getSettingString("RECORDING_FOLDER", AppSettings.DEFAULT_RECORDING_FOLDER);
        RECORDING_FOLDER.setSummary(currentRecordingFolder);

        // The format title shows the raw stored value rather than a list label. The same value
        // drives the enable checks below and the reset in onPause.
        currentRecordingFormat = App.getAppSettings().getSettingString("RECORDING_FORMAT", AppSettings.DEFAULT_RECORDING_FORMAT);

        //titles
        RECORDING_FORMAT.setTitle(joinTitle(getString(R.string.settings_recording_format_tit), currentRecordingFormat));
        SAMPLERATE.setTitle(joinTitle(getString(R.string.settings_sample_rate_tit), SAMPLERATE.getEntry()));
        BITRATE.setTitle(joinTitle(getString(R.string.settings_bit_rate_tit), BITRATE.getEntry()));
        DEFAULT_MIC.setTitle(joinTitle(getString(R.string.settings_default_mic_tit), DEFAULT_MIC.getEntry()));

        // Stored as text; the default "0" shows as "(0)" in the title.
        String autoStopMinutes = App.getAppSettings().getSettingString("AUTO_STOP_RECORDING", "0");
        AUTO_STOP_RECORDING.setTitle(joinTitle(getString(R.string.rec_auto_stop_tit), autoStopMinutes));

        int i;
        //disable bitrate if not supported by the current format
        String[] RecordingFormatsWithoutBitrateSupport = getResources().getStringArray(R.array.RecordingFormatsWithoutBitrateSupport);
        // Each non-matching format enables bitrate, and a match disables it and stops the loop.
        // The final state is therefore disabled only when the current format is in the list. An
        // empty list leaves the previous state.
        for (i = 0; i < RecordingFormatsWithoutBitrateSupport.length; ++i) {
            if (RecordingFormatsWithoutBitrateSupport[i].equals(currentRecordingFormat)) {
                BITRATE.setEnabled(false);
                break;
            } else {
                BITRATE.setEnabled(true);
            }
        }

        //disable sample rate and stereo if not supported by the current format
        String[] RecordingFormatsWithoutSampleRateAndStereoSupport = getResources().getStringArray(R.array.RecordingFormatsWithoutSampleRateAndStereoSupport);
        // Same pattern for sample rate and stereo. If the current format is the second entry, the
        // first pass enables both options and the second disables them and breaks.
        for (i = 0; i < RecordingFormatsWithoutSampleRateAndStereoSupport.length; ++i) {
            if (RecordingFormatsWithoutSampleRateAndStereoSupport[i].equals(currentRecordingFormat)) {
                SAMPLERATE.setEnabled(false);
                RECORD_STEREO.setEnabled(false);
                break;
            } else {
                SAMPLERATE.setEnabled(true);
                RECORD_STEREO.setEnabled(true);
            }
        }

        // While linked, the title offers disconnect and the delete, re-sync and Wi-Fi-only options
        // are usable; otherwise the title offers connect and those options are disabled.
        if (mAccountManager.hasLinkedAccount()) {
            DROPBOX_LINK.setTitle(R.string.disconnect);
            DELETE_FROM_DROPBOX.setEnabled(true);
            RE_SYNC_TO_DROBOX.setEnabled(true);
            DROPBOX_WIFI_ONLY.setEnabled(true);
        } else {
            DROPBOX_LINK.setTitle(R.string.connect);
            DELETE_FROM_DROPBOX.setEnabled(false);
            RE_SYNC_TO_DROBOX.setEnabled(false);
            DROPBOX_WIFI_ONLY.setEnabled(false);
        }

        // Google Drive counts as connected only by a non-empty stored account name; no check is
        // made against the account itself.
        if (!App.getAppSettings().getSettingString("GOOGLE_DRIVE_ACCOUNTNAME", "").equals("")) {
            GOOGLE_DRIVE_LINK.setTitle(R.string.disconnect);
            DELETE_FROM_GOOGLE_DRIVE.setEnabled(true);
            RE_SYNC_TO_GOOGLE_DRIVE.setEnabled(true);
            GOOGLE_DRIVE_WIFI_ONLY.setEnabled(true);

        } else { //not enabled
            GOOGLE_DRIVE_LINK.setTitle(R.string.connect);
            DELETE_FROM_GOOGLE_DRIVE.setEnabled(false);
            RE_SYNC_TO_GOOGLE_DRIVE.setEnabled(false);
            GOOGLE_DRIVE_WIFI_ONLY.setEnabled(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home starts MainActivity and finishes this activity, returning true. Other items go to
        // the superclass.
        boolean retVal = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                //exit
                this.startActivity(new Intent(this, MainActivity.class));
                this.finish();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;

        }
        return retVal;
    }

    /**
     * Called for each stored setting change while the activity is resumed. After the key-specific
     * handling, titles are rebuilt and BackupManager.dataChanged requests a backup pass.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Toggling MUSIC_LIBRARY passes the new flag and the current recording directory path to
        // AppHelper.addToMusicLib.
        if (key.equals("MUSIC_LIBRARY")) {
            Boolean addToMusicLib = App.getAppSettings().getSettingBoolean("MUSIC_LIBRARY", false);
            File recordingDirectory = AppHelper.getRecordingDirectory();
            AppHelper.addToMusicLib(this, addToMusicLib, recordingDirectory.getAbsolutePath());
        }
        if (key.equals("AUTO_STOP_RECORDING")) {

            String autoStopMinutes = App.getAppSettings().getSettingString("AUTO_STOP_RECORDING", "0");
            // 0 is passed as the fallback for text that does not parse. Trace: "3" parses to 3,
            // which lies in 1 to 4, so a warning is shown and "0" is written back. "0", "5" or
            // "45" update the title instead.
            int autoStopMinutesInt = AppHelper.tryParseInteger(autoStopMinutes, 0);
            if (autoStopMinutesInt > 0 && autoStopMinutesInt < 5) {
                Toast.makeText(mContext, R.string.rec_auto_stop_warn, Toast.LENGTH_SHORT).show();
                App.getAppSettings().saveSettingString("AUTO_STOP_RECORDING", "0");

            } else {
                AUTO_STOP_RECORDING.setTitle(joinTitle(getString(R.string.rec_auto_stop_tit), autoStopMinutes));
                AppHelper.Log(key, "New auto stop recording value is:" + autoStopMinutes);

            }
        }


        if (key.equals("SMTP_USERNAME")) {
            String changed_un = App.getAppSettings().getSettingString("SMTP_USERNAME", "");
            // Trace: a valid non-empty address has its service checked against hotmail, gmail and
            // yandex, and any other service clears the field with a toast. An empty or invalid
            // username takes the else branch.
            if (AppHelper.isValiEmail(changed_un) && changed_un.length() > 0) {
                String mailservice = MailSender.getServiceByEmail(changed_un);
                if (!mailservice.equals("hotmail") && !mailservice.equals("gmail") && !mailservice.equals("yandex")) {
                    if (changed_un.length() > 0) {
                        Toast.makeText(mContext, R.string.auto_email_not_supported, Toast.LENGTH_SHORT).show();
                        SMTP_USERNAME.setText("");
                    }

                }
            } else {
                // Reopens the username editor so the entry can be corrected. It does this by
                // simulating a click on the AUTO_EMAIL screen at the position taken from the
                // preference's order, so that order must match the item's list position.
                PreferenceScreen screen = (PreferenceScreen) this.findPreference("AUTO_EMAIL");
                int pos = SMTP_USERNAME.getOrder();
                screen.onItemClick(null, null, pos, 0);
            }
        }

        if (key.equals("SMTP_TO")) {
            String changed_to = App.getAppSettings().getSettingString("SMTP_TO", "");
            // Unlike the username, an empty recipient is accepted; only a non-empty invalid
            // address reopens its editor in the same way.
            if (!AppHelper.isValiEmail(changed_to) && changed_to.length() > 0) {
                PreferenceScreen screen = (PreferenceScreen) this.findPreference("AUTO_EMAIL");
                int pos = SMTP_TO.getOrder();
                screen.onItemClick(null, null, pos, 0);
            }
        }

        setSummuries();
        BackupManager bm = new BackupManager(mContext);
        bm.dataChanged();
    }

    /**
     * Binds each preference field by key, attaches this activity as click listener and removes
     * items that do not apply. A key missing from the XML yields null, and the setter call after
     * it throws.
     */
    private void preparePreferences() {

        // Set version string on 'about' preference
        ABOUT = findPreference("ABOUT");
        // about_and_help_tit is a format string whose placeholder receives the app version.
        ABOUT.setTitle(String.format(getString(R.string.about_and_help_tit), AppHelper.getAppVersion(mContext)));


        //auto email stuff
        SMTP_USERNAME = (EditTextPreference) findPreference("SMTP_USERNAME");
        SMTP_TO = (EditTextPreference) findPreference("SMTP_TO");
        SMTP_SUBJECT = (EditTextPreference) findPreference("SMTP_SUBJECT");
        SMTP_BODY_MESSAGE = (EditTextPreference) findPreference("SMTP_BODY_MESSAGE");
        LAST_SMTP_EMAIL_RESULT = findPreference("LAST_SMTP_EMAIL_RESULT");
        SOUNDS_ON = (CheckBoxPreference) findPreference("SOUNDS_ON");
        // Below API 9 the sounds checkbox is removed from the screen.
        if (Build.VERSION.SDK_INT < 9) {
            this.getPreferenceScreen().removePreference(SOUNDS_ON);
        }

        SEND_EMAIL_WHEN_RECORDING_FINISHED = (CheckBoxPreference) findPreference("SEND_EMAIL_WHEN_RECORDING_FINISHED");
        // Click listeners go only on preferences needing custom handling in onPreferenceClick. The
        // others rely on default persistence and onSharedPreferenceChanged.
        SEND_EMAIL_WHEN_RECORDING_FINISHED.setOnPreferenceClickListener(this);
        ASK_FOR_FILE_NAME_ON_STOP = (CheckBoxPreference) findPreference("ASK_FOR_FILE_NAME_ON_STOP");
        ASK_FOR_FILE_NAME_ON_STOP.setOnPreferenceClickListener(this);


        DROPBOX_LINK = findPreference("DROPBOX_LINK");
        DROPBOX_LINK.setOnPreferenceClickListener(this);

        GOOGLE_DRIVE_LINK = findPreference("GOOGLE_DRIVE_LINK");
        GOOGLE_DRIVE_LINK.setOnPreferenceClickListener(this);

        DELETE_FROM_GOOGLE_DRIVE = (CheckBoxPreference) findPreference("DELETE_FROM_GOOGLE_DRIVE");
        DELETE_FROM_DROPBOX = (CheckBoxPreference) findPreference("DELETE_FROM_DROPBOX");

        RE_SYNC_TO_DROBOX = findPreference("RE_SYNC_TO_DROBOX");
        RE_SYNC_TO_DROBOX.setOnPreferenceClickListener(this);
        DROPBOX_WIFI_ONLY = (CheckBoxPreference) findPreference("DROPBOX_WIFI_ONLY");

        RE_SYNC_TO_GOOGLE_DRIVE = findPreference("RE_SYNC_TO_GOOGLE_DRIVE");
        RE_SYNC_TO_GOOGLE_DRIVE.setOnPreferenceClickListener(this);
        GOOGLE_DRIVE_WIFI_ONLY = (CheckBoxPreference) findPreference("GOOGLE_DRIVE_WIFI_ONLY");

        RECORDING_FORMAT = (ListPreference) findPreference("RECORDING_FORMAT");
        SAMPLERATE = (ListPreference) findPreference("SAMPLERATE");
        CLOUD_UPLOAD_LIMIT = (ListPreference) findPreference("CLOUD_UPLOAD_LIMIT");
        RECORD_STEREO = (CheckBoxPreference) findPreference("RECORD_STEREO");
        BITRATE = (ListPreference) findPreference("BITRATE");
        DEFAULT_MIC = (ListPreference) findPreference("DEFAULT_MIC");

        RECORDING_FOLDER = findPreference("RECORDING_FOLDER");
        RECORDING_FOLDER.setOnPreferenceClickListener(this);

        Preference RATE = findPreference("RATE");
        RATE.setOnPreferenceClickListener(this);

        Preference BUY = findPreference("BUY");
        BUY.setOnPreferenceClickListener(this);

        Preference translate = findPreference("TRANSLATE");
        translate.setOnPreferenceClickListener(this);

        AUTO_STOP_RECORDING = (EditTextPreference) findPreference("AUTO_STOP_RECORDING");


        //Disable BUY menu item based on Pro status
        isProInstalled = AppHelper.checkProLicenceInstaled(AppSettings.PRO_PACKAGE_NAME, this);
        // The BUY entry is dropped when the pro package is installed; the same flag later gates
        // pro-only clicks.
        if (isProInstalled) {
            this.getPreferenceScreen().removePreference(BUY);
        }

        //disable rate me after 3 clicks
        if (App.getAppSettings().getSettingInt("RATE_ME_CLICK_COUNT", 0) > 3) {
            // The count must exceed 3: with 3 recorded clicks the entry stays, with 4 it is
            // removed. rateMeIntent increments the count.
            this.getPreferenceScreen().removePreference(RATE);
        }


        //trim languages that are not translated from the locale list
        ListPreference SELECTED_LOCALE = (ListPreference) this.findPreference("SELECTED_LOCALE");
        // Copies entries and values into ArrayLists because the lists from Arrays.asList are
        // fixed-size and cannot remove items.
        List<CharSequence> entryVector = new ArrayList<CharSequence>(Arrays.asList(SELECTED_LOCALE.getEntries()));
        List<CharSequence> entryValueVector = new ArrayList<CharSequence>(Arrays.asList(SELECTED_LOCALE.getEntryValues()));
        final String[] supportedLanguages = getResources().getStringArray(R.array.supported_languages);
        final HashSet<String> supportedLanguageSet = new HashSet<String>(Arrays.asList(supportedLanguages));
        // Walks from the end, so each removal leaves the lower, unvisited indices unchanged.
        // Entries and values are removed at the same index to stay paired. Example: values [a, b,
        // c] with only a and c supported removes index 1, leaving [a, c].
        for (int i = entryVector.size() - 1; i > -1; i--) {
            final CharSequence locale = entryValueVector.get(i);
            if (!supportedLanguageSet.contains(locale)) {
                entryVector.remove(i);
                entryValueVector.remove(i);
            }
        }
        // The zero-length array only tells toArray the element type; toArray allocates a correctly
        // sized array.
        final CharSequence[] EMPTY_CHAR_SEQUENCE_ARRAY = new CharSequence[0];
        final String curLoc = App.getAppSettings().getSettingString("SELECTED_LOCALE", "");
        SELECTED_LOCALE.setEntries(entryVector.toArray(EMPTY_CHAR_SEQUENCE_ARRAY));
        SELECTED_LOCALE.setEntryValues(entryValueVector.toArray(EMPTY_CHAR_SEQUENCE_ARRAY));
        // Reselects the stored locale within the trimmed list. If that value was trimmed or is
        // empty, getEntry returns null and the summary is blank.
        SELECTED_LOCALE.setValue(curLoc);
        SELECTED_LOCALE.setSummary(SELECTED_LOCALE.getEntry());

    }


    /**
     * Checks the key against each case in turn and returns false, so default click handling still
     * applies. For checkboxes the platform has already toggled and stored the value before this
     * listener runs, so the checks below see the new state.
     */
    @Override
    public boolean onPreferenceClick(Preference pref) {

        String key = pref.getKey();


        // Non-pro users cannot enable asking for a file name. The just-toggled value is forced
        // back to false in storage and on the checkbox, and a pro notice is shown.
        if (key.equals("ASK_FOR_FILE_NAME_ON_STOP") && !isProInstalled) {
            App.getAppSettings().saveSettingBoolean("ASK_FOR_FILE_NAME_ON_STOP", false);
            ASK_FOR_FILE_NAME_ON_STOP.setChecked(false);
            AppHelper.showProWarning(mContext);
        }

        if (key.equals("SEND_EMAIL_WHEN_RECORDING_FINISHED")) {
            if (!isProInstalled)//restrict for non pros
            {
                App.getAppSettings().saveSettingBoolean("SEND_EMAIL_WHEN_RECORDING_FINISHED", false);
                SEND_EMAIL_WHEN_RECORDING_FINISHED.setChecked(false);
                AppHelper.showProWarning(mContext);
            } else {
                // For pro users the reminder dialog appears only when this click turned auto email
                // on.
                if (App.getAppSettings().getSettingBoolean("SEND_EMAIL_WHEN_RECORDING_FINISHED", false)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(R.string.warning);
                    builder.setMessage(R.string.auto_email_do_not_forget)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }
        }
        if (key.equals("DROPBOX_LINK")) {
            if (!isProInstalled)//restrict for non pros
            {
                // Linking Dropbox is pro-only. For pro users, a linked account is unlinked;
                // otherwise startLink begins linking and the result returns with
                // DROPBOX_REQUEST_CODE.
                AppHelper.showProWarning(mContext);
            } else {

                // The unlink runs in the background, and the titles are refreshed again once it
                // has finished.
                if (mAccountManager.hasLinkedAccount()) {
                    final AsyncTask<Void, Void, Void> disconnect = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            mAccountManager.unlink();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            setSummuries();
                        }
                    };
                    disconnect.execute();
                    Toast.makeText(this, R.string.disconnected, Toast.LENGTH_LONG).show();
                    setSummuries();
                } else {
                    mAccountManager.startLink(this, DROPBOX_REQUEST_CODE);
                }

            }

        }

        if (key.equals("RE_SYNC_TO_DROBOX")) {
            boolean dropbox_ok_to_sync = true;
            // Wi-Fi-only defaults to true, so with no stored setting a re-sync needs a Wi-Fi
            // connection. On an allowed connection Dropbox.deleteAllFilesDropBox runs before
            // uploadAllToDropBox.
            boolean dropbox_wifi_only = App.getAppSettings().getSettingBoolean("DROPBOX_WIFI_ONLY", true);
            boolean current_connection_is_wifi = AppHelper.isConnectedViaWifi(this);
            if (dropbox_wifi_only && !current_connection_is_wifi) {
                dropbox_ok_to_sync = false;
            }
            if (dropbox_ok_to_sync) {
                Dropbox.deleteAllFilesDropBox();
                Dropbox.uploadAllToDropBox();
                Toast.makeText(this, R.string.sync_started, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.connect_to_wifi, Toast.LENGTH_SHORT).show();
            }

        }

        if (key.equals("GOOGLE_DRIVE_LINK")) {
            if (!isProInstalled)//restrict for non pros
            {
                AppHelper.showProWarning(mContext);

            } else {

                // An empty stored account name means not connected, so the account picker starts
                // and its result arrives as DRIVE_REQUEST_ACCOUNT_PICKER.
                if (App.getAppSettings().getSettingString("GOOGLE_DRIVE_ACCOUNTNAME", "").equals("")) {
                    selectAccountForGoogleDrive();
                } else {// no real disconnection just set account name to ""
                    App.getAppSettings().saveSettingString("GOOGLE_DRIVE_ACCOUNTNAME", "");
                    Toast.makeText(this, R.string.disconnected, Toast.LENGTH_SHORT).show();
                    setSummuries();
                }
            }
        }


        if (key.equals("RE_SYNC_TO_GOOGLE_DRIVE")) {
            boolean drive_ok_to_sync = true;
            // Same Wi-Fi rule as for Dropbox, also defaulting to true. The sync uses the stored
            // account name.
            boolean drive_wifi_only = App.getAppSettings().getSettingBoolean("GOOGLE_DRIVE_WIFI_ONLY", true);
            boolean current_connection_is_wifi = AppHelper.isConnectedViaWifi(this);
            if (drive_wifi_only && !current_connection_is_wifi) {
                drive_ok_to_sync = false;
            }
            if (drive_ok_to_sync) {
                String accountName = App.getAppSettings().getSettingString("GOOGLE_DRIVE_ACCOUNTNAME", "");
                startGoogleDriveSync(accountName);

                Toast.makeText(this, R.string.sync_started, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.connect_to_wifi, Toast.LENGTH_SHORT).show();
            }

        }


        if (key.equals("RATE")) {
            rateMeIntent();
        }

        if (key.equals("BUY")) {
            AppHelper.buyMeIntent(this);
        }
        if (key.equals("TRANSLATE")) {
            translateRequestIntent();
        }
        if (key.equals("RECORDING_FOLDER")) {
            // While FileMoverTask runs, this flag is true, so another folder change is refused
            // with a toast until the move finishes.
            boolean isMovingRecordings = App.getAppSettings().getSettingBoolean("CURRENTLY_MOVING_RECORDINGS", false);
            if (isMovingRecordings) {
                Toast.makeText(this, R.string.moving_recordings, Toast.LENGTH_SHORT).show();
            } else {
                startRecordingFolderChooser();
            }

        }

        return false;
    }

    /**
     * Asks the user for a Google account through a credential scoped to Drive access; the chosen
     * name returns in onActivityResult. Any exception while building or starting the picker intent
     * is reported as no app found.
     */
    private void selectAccountForGoogleDrive() {

        try {
            GoogleAccountCredential drive_credential = GoogleAccountCredential.usingOAuth2(this, "https://www.googleapis.com/auth/drive");
            startActivityForResult(drive_credential.newChooseAccountIntent(), DRIVE_REQUEST_ACCOUNT_PICKER);
        } catch (Exception ex) {
            Toast.makeText(this, R.string.no_app_found, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Opens DirectoryChooserActivity at the current recording directory, with "Recordings" as the
     * directory_name extra. onActivityResult matches request code 0 and result code 1.
     */
    private void startRecordingFolderChooser() {
        Intent chooserIntent = new Intent(this, DirectoryChooserActivity.class);
        chooserIntent.putExtra("directory_name", "Recordings");
        chooserIntent.putExtra("initial_directory", AppHelper.getRecordingDirectory().getAbsolutePath());
        startActivityForResult(chooserIntent, REQUEST_RECORDING_DIRECTORY);
    }


    private void rateMeIntent() {
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ixvevex.asr"));
            // The flags keep the store activity out of history and clear it when the task is
            // reset.
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            startActivity(marketIntent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.no_market, Toast.LENGTH_LONG).show();
        }

        // The click is counted whether or not the store opened. preparePreferences hides the entry
        // once the count passes 3, and an analytics event is also sent.
        int ratemme_clicks = App.getAppSettings().getSettingInt("RATE_ME_CLICK_COUNT", 0);
        App.getAppSettings().saveSettingInt("RATE_ME_CLICK_COUNT", ratemme_clicks + 1);

        //GA start
        Tracker t = ((App) App.getContext()).getTracker();
        // Build and send an Event.
        t.send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("button_press")
                .setLabel("rate_me_button")
                .build());

        //GA end
    }

    private void translateRequestIntent() {
        try {
            // Builds an ACTION_SENDTO mailto intent with recipient, subject and text prefilled,
            // and shows it through a chooser. A missing handler gives no_app_found; any other
            // exception gives the no_market toast.
            final Intent i = new Intent(android.content.Intent.ACTION_SENDTO);
            i.setData(Uri.parse("mailto:"));
            i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"translations@recorder-app.example"});
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, "ASR Translation");
            i.putExtra(android.content.Intent.EXTRA_TEXT, "I would like to translate ASR to:");

            try {
                startActivity(Intent.createChooser(i, getString(R.string.send)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, R.string.no_app_found, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.no_market, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retVal = true;
        // Back returns to MainActivity through backToMainView and consumes the key; other keys go
        // to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                backToMainView();
                break;

            default:
                retVal = super.onKeyDown(keyCode, event);
        }
        return retVal;
    }

    private void backToMainView() {
        // Starts MainActivity and finishes this activity, the same as the home button.
        this.startActivity(new Intent(this, MainActivity.class));
        this.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When data is null the whole result is ignored, so a result that carries no intent
        // neither changes settings nor refreshes titles here. Each request code is then checked
        // independently.
        if (data != null) {


            AppHelper.Log(tag, "Activity requestCode code: " + requestCode);
            AppHelper.Log(tag, "Activity resultCode code: " + resultCode);

            // The new folder is saved first. A move starts only when the old and new folders are
            // both non-null and differ: going from "/a" to "/b" starts FileMoverTask with "/b",
            // while picking the same folder only refreshes titles.
            if (requestCode == REQUEST_RECORDING_DIRECTORY && resultCode == 1) {

                String newRecordingFolder = data.getStringExtra("selected_dir");
                AppHelper.Log(tag, "New recording folder: " + newRecordingFolder);
                App.getAppSettings().saveSettingString("RECORDING_FOLDER", newRecordingFolder);
                AppHelper.Log(tag, "Old recording folder: " + currentRecordingFolder);
                // if recording folder changed start move async
                if (currentRecordingFolder != null && newRecordingFolder != null) {
                    if (!currentRecordingFolder.equals(newRecordingFolder)) {
                        new FileMoverTask().execute(new String[]{newRecordingFolder});
                    }
                }


                setSummuries();

            }

            if (requestCode == DROPBOX_REQUEST_CODE) {
                // Only RESULT_OK counts as connected and triggers uploadAllToDropBox; titles are
                // refreshed either way.
                if (resultCode == RESULT_OK) {
                    Toast.makeText(this, R.string.connected, Toast.LENGTH_LONG).show();
                    //upload files
                    Dropbox.uploadAllToDropBox();
                }

                setSummuries();
            }

            //google drive account picked
            if (requestCode == DRIVE_REQUEST_ACCOUNT_PICKER && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                // The picked name is stored before the sync, so setSummuries and later re-syncs
                // see Drive as connected.
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                AppHelper.Log(tag, "drive account name: " + accountName);
                if (accountName != null) {
                    App.getAppSettings().saveSettingString("GOOGLE_DRIVE_ACCOUNTNAME", accountName);
                    startGoogleDriveSync(accountName);
                }
            }

            // Result of an authorization screen launched by startGoogleDriveSync. On approval, the
            // sync is retried, or the picker reopens when no name is stored. On refusal, the
            // stored name is cleared, which shows Drive as disconnected.
            if (requestCode == DRIVE_REQUEST_AUTHORIZATION) {
                if (resultCode == RESULT_OK) {
                    AppHelper.Log(tag, "drive account authorized");
                    String accountName = App.getAppSettings().getSettingString("GOOGLE_DRIVE_ACCOUNTNAME", "");
                    if (accountName.equals("")) {
                        selectAccountForGoogleDrive();
                    } else {
                        startGoogleDriveSync(accountName);
                    }
                } else {
                    App.getAppSettings().saveSettingString("GOOGLE_DRIVE_ACCOUNTNAME", "");
                    AppHelper.Log(tag, "drive account NOT authorized");
                }

            }
        }

    }


    /**
     * Each call runs GoogleDrive.performFullSync on a new thread. When a
     * UserRecoverableAuthException is thrown, its intent is launched with
     * DRIVE_REQUEST_AUTHORIZATION so onActivityResult can retry.
     */
    private void startGoogleDriveSync(final String accountName) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GoogleDrive drive = new GoogleDrive(accountName);
                    drive.performFullSync();
                } catch (UserRecoverableAuthException _ex) {
                    startActivityForResult(_ex.getIntent(), DRIVE_REQUEST_AUTHORIZATION);
                }
            }
        });
        t.start();
    }

    /**
     * Gives toasts for the rescan started by FileMoverTask, one when DBUpdaterAsync reports start
     * and one when it is done. The Void arguments are ignored.
     */
    public class DBUpdaterTaskCompleteListener implements AsyncTaskCompleteListener<Void> {

        @Override
        public void onTaskStart(Void result) {
            Toast.makeText(mContext, R.string.scanning_new_recordings_folder, Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onTaskComplete(Void result) {
            Toast.makeText(mContext, R.string.updating_recording_db_done, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Moves recorded files into a new folder in the background. CURRENTLY_MOVING_RECORDINGS is
     * true from onPreExecute until onPostExecute, which blocks new folder choices in the meantime.
     */
    private class FileMoverTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            App.getAppSettings().saveSettingBoolean("CURRENTLY_MOVING_RECORDINGS", true);
            Toast.makeText(App.getContext(), R.string.moving_recordings, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected String doInBackground(String... paths) {
            try {
                File dest = new File(paths[0]);
                // Works from the database list of recordings rather than a folder listing, so
                // files with no row are not moved here.
                List<RecordingFile> recordingFileList = RecordingFile.listAll(RecordingFile.class);
                AppHelper.Log(tag, recordingFileList.size() + " files will be moved");
                if (recordingFileList.size() > 0) {
                    for (RecordingFile rf : recordingFileList) {
                        File f = new File(rf.FilePath);
                        AppHelper.Log(tag, "Moving file: " + f.getAbsolutePath());
                        if (f.exists()) {
                            // The target keeps the file name inside the destination. A row is
                            // updated only after a successful rename, so a failed rename leaves
                            // file and row at the old path.
                            File newf = new File(dest, f.getName());
                            AppHelper.Log(tag, "to: " + newf.getAbsolutePath());
                            if (f.renameTo(newf)) {
                                rf.FilePath = newf.getAbsolutePath();
                                rf.save();
                                AppHelper.Log(tag, "File " + f.getAbsolutePath() + " moved to: " + newf.getAbsolutePath());

                            } else {
                                AppHelper.Log(tag, "Unable to move file " + f.getAbsolutePath() + " moved to: " + newf.getAbsolutePath());
                            }
                        } else {
                            AppHelper.Log(tag, f.getAbsolutePath() + " was in DB but not in the file system. Deleting from DB");
                            // A row whose file no longer exists is deleted instead of moved.
                            rf.delete();
                        }
                    }

                } else {
                    AppHelper.Log(tag, "There are no recordings in source folder to move");
                }
            } catch (Exception e) {
                App.getAppSettings().saveSettingBoolean("CURRENTLY_MOVING_RECORDINGS", true);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The flag is cleared before the rescan starts, so the folder option is usable again
            // while DBUpdaterAsync runs.
            App.getAppSettings().saveSettingBoolean("CURRENTLY_MOVING_RECORDINGS", false);
            //Scan the new recordings folder in background to import any recordings not yet in the DB
            AppHelper.Log(tag, "See and import if there are any in destination folder");
            new DBUpdaterAsync(mContext, new DBUpdaterTaskCompleteListener()).execute(AppHelper.getRecordingDirectory());
        }
    }

    /**
     * Sets the four auto-email titles to their stored values, shortened by AppHelper.ellipsize to
     * a maximum of 22, and falls back to the default label when a value is missing or empty. It
     * also summarises the last send result.
     */
    private void setAutoEmailTitles() {
        int max = 22;
        String un = App.getAppSettings().getSettingString("SMTP_USERNAME", getString(R.string.auto_email_username));
        if (un.equals("")) {
            un = getString(R.string.auto_email_username);
        }

        String to = App.getAppSettings().getSettingString("SMTP_TO", getString(R.string.auto_email_to));
        if (to.equals("")) {
            to = getString(R.string.auto_email_to);
        }

        String sub = App.getAppSettings().getSettingString("SMTP_SUBJECT", getString(R.string.auto_email_subject));
        if (sub.equals("")) {
            sub = getString(R.string.auto_email_subject);
        }

        String bod = App.getAppSettings().getSettingString("SMTP_BODY_MESSAGE", getString(R.string.auto_email_body));
        if (bod.equals("")) {
            bod = getString(R.string.auto_email_body);
        }

        SMTP_USERNAME.setTitle(AppHelper.ellipsize(un, max));
        SMTP_TO.setTitle(AppHelper.ellipsize(to, max));
        SMTP_SUBJECT.setTitle(AppHelper.ellipsize(sub, max));
        SMTP_BODY_MESSAGE.setTitle(AppHelper.ellipsize(bod, max));

        //update last email result
        int last_email_succes = App.getAppSettings().getSettingInt("LAST_SMTP_EMAIL_RESULT", 2);
        String summary = "";
        // 2, which is also the default when nothing is stored, shows "...". 1 shows the success
        // text. Any other value shows the failure text, then ". " and the stored error message;
        // for example, 0 with "timeout" gives the failure text followed by ". timeout".
        if (last_email_succes == 2)//no email sent yet
        {
            summary = "...";

        } else {
            if (last_email_succes == 1)//email send succes 
            {
                summary = getString(R.string.auto_email_last_message_result_ok);
            } else {//email send fail
                summary = getString(R.string.auto_email_last_message_result_not_ok) ;
                summary += ". " + App.getAppSettings().getSettingString("LAST_SMTP_EMAIL_RESULT_MESSAGE", "") ;

            }
        }

        LAST_SMTP_EMAIL_RESULT.setSummary(summary);
    }

}
