/*
 * Settings screen for choosing where finished recordings are sent: Dropbox, Google Drive,
 * OneDrive, WebDAV, FTP, SMTP email and Gmail over OAuth. onCreate points the preference manager
 * at its own preferences file, inflates the XML and looks up every preference. onResume finishes
 * any pending Dropbox link, refreshes icons and titles, then registers preferenceChangeListener;
 * onPause unregisters it. That listener is where the work happens: it blocks premium-only switches
 * for other users, checks text entries and clears invalid ones, and starts or ends each service
 * link. The Gmail link runs through a chain of steps: permission, account chooser, an
 * AccountManager token request and TokenCallback, with onActivityResult picking up each screen
 * that returns.
 */
package com.ixvevex.cloud;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;
import com.ixvevex.asr.R;
import com.ixvevex.common.SwitchPreferenceCompact;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import unnamed.AccountLoader;
import unnamed.AppHelper;
import unnamed.BaseSettingsActivity;
import unnamed.CloudAccounts;
import unnamed.DriveConfig;
import unnamed.DropboxAuth;
import unnamed.DropboxClient;
import unnamed.EmailResult;
import unnamed.EmailSettings;
import unnamed.FtpClient;
import unnamed.FtpSettings;
import unnamed.GmailSettings;
import unnamed.GoogleApiClient;
import unnamed.GoogleErrorDialog;
import unnamed.Logger;
import unnamed.MailService;
import unnamed.MailServices;
import unnamed.OneDriveScopes;
import unnamed.PermissionCallback;
import unnamed.PermissionManager;
import unnamed.PrefsStore;
import unnamed.Analytics;
import unnamed.SyncManager;
import unnamed.WebdavSettings;
import unnamed.WebdavUploader;

/**
 * Also acts as the click listener for the preferences wired in findPreferences. Switches get this
 * listener too, but onPreferenceClick has no branch for them. Their effect comes only from
 * preferenceChangeListener once the new value is written.
 */
public class CloudSettingsActivity extends BaseSettingsActivity implements Preference.OnPreferenceClickListener {

    /**
     * Both codes are matched in onActivityResult. The Google Drive resolution uses the literal 1,
     * so any new request code must differ from 1, 2015 and 2016 or it would be routed to the wrong
     * case.
     */
    private static final int REQUEST_CODE_ACCOUNT_AUTHORIZATION = 2015;
    private static final int REQUEST_CODE_PICK_ACCOUNT = 2016;

    private String logTag = "CloudSettingsActivity";
    /**
     * Set to true only when a premium user turns the Dropbox switch on, just before the auth
     * screen opens. checkDropboxLink reads it in onResume, after that screen returns, to know
     * whether to collect a token. Turning the switch off sets it back to false.
     */
    private boolean dropboxLinkRequested = false;
    /**
     * Assigned in configurePreferences. Its getSharedPreferences() is the object that onResume and
     * onPause register and unregister the change listener with, so both must use this same
     * manager.
     */
    private PreferenceManager preferenceManager;
    //prefs
    private ListPreference uploadLimitPreference;
    /**
     * Points at this activity, but only from onCreate onward, after addPreferencesFromResource.
     * configurePreferences runs before that and must not use it. Toasts, dialogs and the auth and
     * account clients all use it.
     */
    private Context context;
    //dropbox prefs
    private Preference dropboxPreference;
    private SwitchPreferenceCompact dropboxLinkSwitch;
    private Preference reSyncDropboxPreference;
    //googledrive refs
    private Preference googleDrivePreference;
    private Preference reSyncGoogleDrivePreference;
    private SwitchPreferenceCompact googleDriveLinkSwitch;
    //onedrive refs
    private Preference oneDrivePreference;
    private SwitchPreferenceCompact oneDriveLinkSwitch;
    private Preference reSyncOneDrivePreference;
    //web server pref
    private Preference webServerPreference;
    /**
     * Null until the Google Drive switch is first turned on by a premium user; setupGoogleDrive
     * replaces it on each switch-on. onActivityResult case 1 and onDestroy use it. Case 1 is
     * reached only through the resolution started by this client's own failure listener.
     */
    GoogleApiClient googleApiClient;
    //webdav
    private Preference webdavPreference;
    private SwitchPreferenceCompact uploadToWebdavSwitch;
    private Preference webdavTestPreference;
    private Preference webdavResyncPreference;
    private EditTextPreference webdavUrlPreference;
    private EditTextPreference webdavUsernamePreference;
    private EditTextPreference webdavPasswordPreference;
    //FTP
    private Preference ftpPreference;
    private SwitchPreferenceCompact uploadToFtpSwitch;
    private Preference ftpTestPreference;
    private Preference ftpResyncPreference;
    private ListPreference ftpProtocolPreference;
    private EditTextPreference ftpAddressPreference;
    private EditTextPreference ftpUsernamePreference;
    private EditTextPreference ftpPasswordPreference;
    //Auto email
    private Preference autoEmailPreference;
    private SwitchPreferenceCompact sendEmailSwitch;
    private EditTextPreference smtpToPreference, smtpSubjectPreference, smtpBodyPreference;
    private Preference lastEmailResultPreference;
    private EditTextPreference smtpUsernamePreference, smtpPasswordPreference;
    //Gmail
    private Preference gmailOauthPreference;
    private EditTextPreference gmailToPreference, gmailSubjectPreference, gmailBodyPreference;
    private SwitchPreferenceCompact gmailSendEmailSwitch;
    private Preference gmailLastEmailResultPreference;
    /**
     * Reloaded from CloudAccounts each time connectGmail, requestGmailToken and
     * invalidateGmailToken run, so it reflects stored values at that moment. updateGmailSummaries
     * declares a local with the same name and does not touch this field.
     */
    private GmailSettings gmailSettings;
    /**
     * Filled either in the connectGmail permission callback or on demand in requestGmailToken.
     * requestGmailToken can also be reached from onActivityResult without connectGmail having run
     * in this instance.
     */
    private AccountManager accountManager;
    /**
     * Each branch unregisters this listener before it calls setChecked, setText or remove, then
     * registers it again. Without that, those writes would call the listener again for the same
     * key: a reverted switch would loop back into its own off branch. The key checks are separate
     * ifs, but any one key matches at most one branch.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (Logger.DEBUG)
                Logger.getInstance().log(logTag, "onSharedPreferenceChanged key is: " + key);

            if (key.equals("ONE_DRIVE_LINK")) {
                // A fresh LiveAuthClient is built on every change of this key and used once, for
                // either login or logout.
                LiveAuthClient authClient = new LiveAuthClient(context, "YOUR_ONEDRIVE_CLIENT_ID");
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                // The switch already holds its new value here, so checked means the user just
                // turned OneDrive on.
                if (oneDriveLinkSwitch.isChecked()) {
                    // Non-premium users get the switch turned back off while the listener is
                    // unregistered. The revert therefore does not reach the logout branch below.
                    // Then the upgrade dialog opens.
                    if (AppHelper.isPremium() == false) {
                        oneDriveLinkSwitch.setChecked(false);
                        showPremiumDialog();
                    } else {
                        // Login is asynchronous, and the listener is re-registered before this
                        // callback can run. If a reply comes back later, its setChecked(false)
                        // goes through the listener again and takes the logout branch, which adds
                        // a disconnected toast.
                        authClient.login(CloudSettingsActivity.this, Arrays.asList(OneDriveScopes.SCOPES), new LiveAuthListener() {
                            @Override
                            public void onAuthComplete(LiveStatus status,
                                                       LiveConnectSession session,
                                                       Object userState) {
                                // Only CONNECTED counts as linked. Any other status turns the
                                // switch off and sets the unlinked icon.
                                if (status == LiveStatus.CONNECTED) {
                                    if (Logger.DEBUG)
                                        Logger.getInstance().log(logTag, "OnDrive connected. Token expires in " + session.getExpiresIn());
                                    Toast.makeText(context, R.string.cloud_connected, Toast.LENGTH_LONG).show();
                                    setCloudConnectedIcon(true, oneDrivePreference);
                                } else {
                                    if (Logger.DEBUG)
                                        Logger.getInstance().log(logTag, "OnDrive NOT connected");
                                    oneDriveLinkSwitch.setChecked(false);
                                    setCloudConnectedIcon(false, oneDrivePreference);
                                    Toast.makeText(context, R.string.cloud_connection_error, Toast.LENGTH_LONG).show();

                                }
                            }

                            // An auth error, including a cancelled sign-in, is treated like a
                            // failed connection. The exception message is shown to the user as it
                            // stands.
                            @Override
                            public void onAuthError(LiveAuthException exception,
                                                    Object userState) {
                                if (Logger.DEBUG)
                                    Logger.getInstance().log(logTag, "OnDrive connection cancelled");
                                oneDriveLinkSwitch.setChecked(false);
                                setCloudConnectedIcon(false, oneDrivePreference);
                                Toast.makeText(context, exception.getMessage(), Toast.LENGTH_LONG).show();

                            }
                        });
                    }
                } else {
                    // The toast and unlinked icon appear right away, before logout finishes. The
                    // logout callbacks below only write to the log.
                    Toast.makeText(context, R.string.cloud_disconnected, Toast.LENGTH_SHORT).show();
                    setCloudConnectedIcon(false, oneDrivePreference);
                    authClient.logout(new LiveAuthListener() {
                        @Override
                        public void onAuthComplete(LiveStatus status,
                                                   LiveConnectSession session,
                                                   Object userState) {
                            if (Logger.DEBUG)
                                Logger.getInstance().log(logTag, "OnDrive logout complete");
                        }

                        @Override
                        public void onAuthError(LiveAuthException exception,
                                                Object userState) {
                            if (Logger.DEBUG)
                                Logger.getInstance().log(logTag, "OnDrive logout error. Token is: " + exception.getMessage());
                        }
                    });

                }
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
            //FTP
            if (key.equals("UPLOAD_TO_FTP_WHEN_RECORDING_FINISHED")) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                if (uploadToFtpSwitch.isChecked()) {
                    if (!AppHelper.isPremium()) {
                        uploadToFtpSwitch.setChecked(false);
                        showPremiumDialog();
                    }
                }
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
            //AUTO EMAIL
            if (key.equals("SEND_EMAIL_WHEN_RECORDING_FINISHED")) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                if (sendEmailSwitch.isChecked()) {
                    if (!AppHelper.isPremium()) {
                        sendEmailSwitch.setChecked(false);
                        showPremiumDialog();
                    }
                }
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
            //WEBDAV
            if (key.equals("UPLOAD_TO_WEBDAV_WHEN_RECORDING_FINISHED")) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                if (uploadToWebdavSwitch.isChecked()) {
                    if (!AppHelper.isPremium()) {
                        uploadToWebdavSwitch.setChecked(false);
                        showPremiumDialog();
                    }

                }
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
            //DROPBOX
            if (key.equals("DROPBOX_LINK")) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                if (dropboxLinkSwitch.isChecked()) {
                    if (AppHelper.isPremium()) {
                        dropboxLinkRequested = true;
                        DropboxAuth.startAuth(CloudSettingsActivity.this, "YOUR_DROPBOX_APP_KEY");
                    } else {
                        dropboxLinkSwitch.setChecked(false);
                        showPremiumDialog();
                    }
                } else {
                    dropboxLinkRequested = false;
                    DropboxClient.disconnect();
                    Toast.makeText(context, R.string.cloud_disconnected, Toast.LENGTH_LONG).show();
                    setCloudConnectedIcon(false, dropboxPreference);
                }
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
            //GMAIL
            if (key.equals("GMAIL_OAUTH_SEND_EMAIL")) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                if (gmailSendEmailSwitch.isChecked()) {
                    if (!AppHelper.isPremium()) {
                        gmailSendEmailSwitch.setChecked(false);
                        showPremiumDialog();
                    } else {
                        connectGmail();
                    }

                } else {
                    invalidateGmailToken();
                    Toast.makeText(context, R.string.cloud_disconnected, Toast.LENGTH_LONG).show();
                }
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
            //GOOGLE DRIVE
            if (key.equals("GOOGLE_DRIVE_LINK")) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                if (googleDriveLinkSwitch.isChecked()) {
                    if (AppHelper.isPremium()) {
                        // A new client is built on every switch-on; any earlier one is disconnected first.
                        // The callbacks registered in setupGoogleDrive report the outcome. Turning
                        // the switch off only changes the toast and icon.
                        setupGoogleDrive();
                        googleApiClient.connect();
                    } else {
                        googleDriveLinkSwitch.setChecked(false);
                        showPremiumDialog();
                    }
                } else {
                    Toast.makeText(context, R.string.cloud_disconnected, Toast.LENGTH_LONG).show();
                    setCloudConnectedIcon(false, googleDrivePreference);
                }
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
            // The stored URL is read back and must match Patterns.WEB_URL as a whole. A value with
            // spaces, such as "my server", fails, and both the field text and the stored key are
            // cleared. The summaries are then redrawn with the linked icon whether or not the
            // value was kept.
            if (key.equals("WEBDAV_URL")) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                String string = PrefsStore.get(AppHelper.getContext()).getString("WEBDAV_URL", "");
                if (Patterns.WEB_URL.matcher(string).matches() == false) {
                    Toast.makeText(context, R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
                    webdavUrlPreference.setText("");
                    PrefsStore.get(AppHelper.getContext()).remove("WEBDAV_URL");
                }
                updateWebdavSummaries(true);
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
            // Only an empty username is rejected; any non-empty text is kept as it stands.
            if (key.equals("WEBDAV_USERNAME")) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                String string = PrefsStore.get(AppHelper.getContext()).getString("WEBDAV_USERNAME", "");
                if (string.length() < 1) {
                    Toast.makeText(context, R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
                    webdavUsernamePreference.setText("");
                    PrefsStore.get(AppHelper.getContext()).remove("WEBDAV_USERNAME");
                }
                updateWebdavSummaries(true);
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
            // An empty password is cleared from both the field and storage. The summary refresh
            // after it only redraws the URL and username titles and the icon.
            if (key.equals("WEBDAV_PASSWORD")) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                String string = PrefsStore.get(AppHelper.getContext()).getString("WEBDAV_PASSWORD", "");
                if (string.length() == 0) {
                    Toast.makeText(context, R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
                    webdavPasswordPreference.setText("");
                    PrefsStore.get(AppHelper.getContext()).remove("WEBDAV_PASSWORD");
                    if (Logger.DEBUG)
                        Logger.getInstance().log(logTag, "WEBDAV_PASSWORD is not a password");
                }
                updateWebdavSummaries(true);
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
            if (key.equals("FTP_ADRESS")) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                String string = PrefsStore.get(AppHelper.getContext()).getString("FTP_ADRESS", "");
                try {
                    new URL(string);
                    ftpTestPreference.setEnabled(true);
                } catch (MalformedURLException e) {
                    Toast.makeText(context, R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
                    ftpAddressPreference.setText("");
                    PrefsStore.get(AppHelper.getContext()).remove("FTP_ADRESS");
                    e.printStackTrace();
                }
                updateFtpSummaries(true);
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
            // The test entry is enabled after any username edit, kept or rejected. A test that
            // succeeded disables that entry in showResult, and new credentials need a new test.
            if (key.equals("FTP_USERNAME")) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                String string = PrefsStore.get(AppHelper.getContext()).getString("FTP_USERNAME", "");
                if (string.length() < 1) {
                    Toast.makeText(context, R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
                    ftpUsernamePreference.setText("");
                    PrefsStore.get(AppHelper.getContext()).remove("FTP_USERNAME");
                }
                ftpTestPreference.setEnabled(true);
                updateFtpSummaries(true);
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
            // As with the username, the test entry is enabled first, so a changed password can be
            // tested even after an earlier test succeeded.
            if (key.equals("FTP_PASSWORD")) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                String string = PrefsStore.get(AppHelper.getContext()).getString("FTP_PASSWORD", "");
                ftpTestPreference.setEnabled(true);
                if (string.length() == 0) {
                    Toast.makeText(context, R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
                    ftpPasswordPreference.setText("");
                    PrefsStore.get(AppHelper.getContext()).remove("FTP_PASSWORD");
                    if (Logger.DEBUG)
                        Logger.getInstance().log(logTag, "FTP_PASSWORD is not a password");
                }
                updateFtpSummaries(true);
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
            // No check is needed for the protocol. updateFtpSummaries only shows the display label
            // that matches the newly stored value.
            if (key.equals("FTP_PROTOCOL")) {
                if (Logger.DEBUG)
                    Logger.getInstance().log(logTag, "FTP_PROTOCOL changed");
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                updateFtpSummaries(true);
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
            // A sender that is empty or fails Logger.isValidEmail is cleared and removed. A valid
            // address that MailServices.getService returns null for gets the not-supported toast,
            // and its field text is set to empty.
            if (key.equals("SMTP_USERNAME")) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                String string = PrefsStore.get(AppHelper.getContext()).getString("SMTP_USERNAME", "");
                if (Logger.isValidEmail(string) == false || string.length() <= 0) {
                    Toast.makeText(context, R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
                    smtpUsernamePreference.setText("");
                    PrefsStore.get(AppHelper.getContext()).remove("SMTP_USERNAME");
                    if (Logger.DEBUG)
                        Logger.getInstance().log(logTag, "SMTP_USERNAME is not a valid email");
                } else {
                    MailService mailService = MailServices.getService(string);
                    if (mailService == null) {
                        Toast.makeText(context, R.string.cloud_auto_email_not_supported, Toast.LENGTH_SHORT).show();
                        smtpUsernamePreference.setText("");
                        if (Logger.DEBUG)
                            Logger.getInstance().log(logTag, "SMTP_USERNAME mailservice is not supported");
                    } else {
                        if (Logger.DEBUG)
                            Logger.getInstance().log(logTag, "SMTP_USERNAME mailservice is" + mailService.getName());
                    }
                }
                updateAutoEmailSummaries(true);
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
            if (key.equals("SMTP_PASSWORD")) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                String string = PrefsStore.get(AppHelper.getContext()).getString("SMTP_PASSWORD", "");
                if (string.length() == 0) {
                    Toast.makeText(context, R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
                    smtpPasswordPreference.setText("");
                    PrefsStore.get(AppHelper.getContext()).remove("SMTP_PASSWORD");
                    if (Logger.DEBUG)
                        Logger.getInstance().log(logTag, "SMTP_PASSWORD is not a password");
                }
                updateAutoEmailSummaries(true);
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
            // An empty recipient is accepted, so the user can clear the field. Only a non-empty
            // value that fails Logger.isValidEmail, such as "abc@" if rejected there, is removed.
            if (key.equals("SMTP_TO")) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                String string = PrefsStore.get(AppHelper.getContext()).getString("SMTP_TO", "");
                if (Logger.isValidEmail(string) == false && string.length() > 0) {
                    Toast.makeText(context, R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
                    smtpToPreference.setText("");
                    PrefsStore.get(AppHelper.getContext()).remove("SMTP_TO");
                    if (Logger.DEBUG)
                        Logger.getInstance().log(logTag, "SMTP_TO is not a valid email");
                }
                updateAutoEmailSummaries(true);
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
            // Subject and body accept any text, so only the titles are refreshed to show the new
            // value.
            if (key.equals("SMTP_SUBJECT") || key.equals("SMTP_BODY_MESSAGE")) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                updateAutoEmailSummaries(true);
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
            // Same rule as SMTP_TO: empty is allowed, and only a non-empty invalid address is
            // cleared and removed.
            if (key.equals("GMAIL_OAUTH_TO")) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                String string = PrefsStore.get(AppHelper.getContext()).getString("GMAIL_OAUTH_TO", "");
                if (Logger.isValidEmail(string) == false && string.length() > 0) {
                    Toast.makeText(context, R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
                    gmailToPreference.setText("");
                    PrefsStore.get(AppHelper.getContext()).remove("GMAIL_OAUTH_TO");
                    if (Logger.DEBUG)
                        Logger.getInstance().log(logTag, "GMAIL_OAUTH_TO is not a valid email");
                }
                updateGmailSummaries(true);
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
            if (key.equals("GMAIL_OAUTH_SUBJECT") || key.equals("GMAIL_OAUTH_BODY_MESSAGE")) {
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                updateGmailSummaries(true);
                sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            }
        }
    };

    private void configurePreferences() {
        preferenceManager = getPreferenceManager();
        // Must run before addPreferencesFromResource in onCreate. The inflated preferences then
        // read and write the "com.ixvevex.cloud.services" file instead of the default one.
        preferenceManager.setSharedPreferencesName("com.ixvevex.cloud.services");
        // MODE_PRIVATE limits the named preferences file to this app.
        preferenceManager.setSharedPreferencesMode(MODE_PRIVATE);
    }

    /**
     * Checks connectivity before anything else, so offline the user gets a toast and no dialog.
     * The dialog cannot be dismissed by back or an outside tap, so it ends only through OK or
     * Cancel.
     */
    private void confirmReSync(final Preference preference) {
        if (Logger.isInternetAvailable(context) == false) {
            Toast.makeText(context, R.string.internet_conn_required, Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.cloud_re_sync_confirm);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            // The chosen resync entry is found by comparing object identity with the fields. The
            // matching entry is disabled after its sync starts, which stops a second start from
            // this screen.
            public void onClick(final DialogInterface dialog, final int whichButton) {
                //onedrive
                if (preference == reSyncOneDrivePreference) {
                    SyncManager.resyncOneDrive(context, true, false);
                    reSyncOneDrivePreference.setEnabled(false);
                }
                //googledrive
                if (preference == reSyncGoogleDrivePreference) {
                    SyncManager.resyncGoogleDrive(context, true, false);
                    reSyncGoogleDrivePreference.setEnabled(false);
                }
                //dropbox
                if (preference == reSyncDropboxPreference) {
                    SyncManager.resyncDropbox(context, true, false);
                    reSyncDropboxPreference.setEnabled(false);
                }
                //Webdav
                if (preference == webdavResyncPreference) {
                    // The WebDAV branch starts its upload service only when the settings are
                    // configured. Otherwise it returns early, which also skips the "started" toast
                    // at the end.
                    if (CloudAccounts.getWebdavSettings().isConfigured()) {
                        Intent mediaServiceIntent = new Intent(context, WebDAVIntentService.class);
                        // The extras ask the service to process its upload queue, clear first and
                        // include more than failed items. The FTP branch below sends the same
                        // three extras to its own service.
                        mediaServiceIntent.putExtra("UPLOAD_JOB", "UPLOAD_JOB_ACTION_PROCESS_QUEUE");
                        mediaServiceIntent.putExtra("UPLOAD_JOB_COMMAND_CLEAN_FIRST", true);
                        mediaServiceIntent.putExtra("UPLOAD_JOB_COMMAND_ONLY_FAILED", false);
                        context.startService(mediaServiceIntent);
                        webdavResyncPreference.setEnabled(false);
                    } else {
                        Toast.makeText(context, R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                //FTP
                if (preference == ftpResyncPreference) {
                    ftpResyncPreference.setEnabled(false);
                    Intent mediaServiceIntent = new Intent(context, FTPIntentService.class);
                    mediaServiceIntent.putExtra("UPLOAD_JOB", "UPLOAD_JOB_ACTION_PROCESS_QUEUE");
                    mediaServiceIntent.putExtra("UPLOAD_JOB_COMMAND_CLEAN_FIRST", true);
                    mediaServiceIntent.putExtra("UPLOAD_JOB_COMMAND_ONLY_FAILED", false);
                    context.startService(mediaServiceIntent);
                }
                Toast.makeText(context, R.string.cloud_re_sync_started, Toast.LENGTH_SHORT).show();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int whichButton) {

            }
        });
        builder.show();
    }

    /**
     * Saves the chosen name under GMAIL_OAUTH_USERID. It then drops any cached token before asking
     * for a new one, so AccountManager cannot hand back a stale token for the new account.
     */
    private void onGmailAccountSelected(String accountName) {
        PrefsStore.get(AppHelper.getContext()).putString("GMAIL_OAUTH_USERID", accountName);
        if (Logger.DEBUG)
            Logger.getInstance().log(logTag, "Gmail connection authorized for account: " + accountName + ". Get token");
        invalidateGmailToken();
        requestGmailToken();
    }

    /**
     * Used on the pre-API 14 path, where pickGmailAccount calls it only with a non-empty list. The
     * first account starts out selected.
     */
    private void showAccountChooser(final List<AccountLoader.AccountEntry> accounts) {
        List<String> accountsNames = new ArrayList<>();
        for (AccountLoader.AccountEntry account : accounts) {
            if (Logger.DEBUG)
                Logger.getInstance().log(logTag, "Found: " + account.getName());
            accountsNames.add(account.getName());
        }
        final CharSequence[] accountNames = accountsNames.toArray(new CharSequence[accountsNames.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setSingleChoiceItems(accountNames, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Tapping an entry confirms at once; there is no OK button. The name goes straight
                // into the token flow.
                onGmailAccountSelected((String) accountNames[which]);
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        // Back or an outside tap cancels the dialog and turns the Gmail switch off. With the
        // listener registered, that takes the switch-off branch and invalidates any stored token.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (Logger.DEBUG)
                    Logger.getInstance().log(logTag, "CloudLocalEmailAccountsLoader selectemail dialog cancelled!");
                gmailSendEmailSwitch.setChecked(false);
            }
        });
        dialog.show();

    }

    /**
     * The connected flag only picks the icon; every title comes from stored EmailSettings. Each
     * title shows the stored value, or its default label when empty, cut by Logger.truncate with a
     * limit of 22.
     */
    private void updateAutoEmailSummaries(boolean connected) {
        setCloudConnectedIcon(connected, autoEmailPreference);
        EmailSettings emailSettings = CloudAccounts.getEmailSettings();
        String summary;
        //to
        summary = TextUtils.isEmpty(emailSettings.to) ? getString(R.string.cloud_auto_email_to) : emailSettings.to;
        smtpToPreference.setTitle(Logger.truncate(summary, 22));
        //subject
        summary = TextUtils.isEmpty(emailSettings.subject) ? getString(R.string.cloud_auto_email_subject) : emailSettings.subject;
        smtpSubjectPreference.setTitle(Logger.truncate(summary, 22));
        //body
        summary = TextUtils.isEmpty(emailSettings.body) ? getString(R.string.cloud_auto_email_message) : emailSettings.body;
        smtpBodyPreference.setTitle(Logger.truncate(summary, 22));
        //sender email
        summary = TextUtils.isEmpty(emailSettings.username) ? getString(R.string.cloud_auto_email_email) : emailSettings.username;
        smtpUsernamePreference.setTitle(Logger.truncate(summary, 22));
        //Last email result
        summary = "...";
        // MISCONFIGURED and FAIL show the same "not ok" text and SUCCESS shows "ok". Any other
        // status, such as NONE, keeps "...".
        switch (emailSettings.lastResultStatus) {
            case MISCONFIGURED:
                summary = getString(R.string.cloud_auto_email_last_message_result_not_ok);
                break;
            case FAIL:
                summary = getString(R.string.cloud_auto_email_last_message_result_not_ok);
                break;
            case SUCCESS:
                summary = getString(R.string.cloud_auto_email_last_message_result_ok);
                break;
        }
        lastEmailResultPreference.setSummary(summary);
    }

    /**
     * The log line reads preference.getKey(), so preference must not be null. Below API 14 the
     * icon is left as it is.
     */
    private void setCloudConnectedIcon(boolean connected, Preference preference) {
        if (Logger.DEBUG)
            Logger.getInstance().log(logTag, "setCloudConnectedPreferenceIcon connected:" + connected + ", Preference:" + preference.getKey());
        if (Build.VERSION.SDK_INT >= 14)
            preference.setIcon(connected ? R.drawable.ic_action_cloud_linked : R.drawable.ic_action_cloud_unlinked);
    }

    /**
     * Back and the toolbar home button both lead here, so AppHelper.prepareExit runs before the
     * activity finishes on either path.
     */
    private void exitSettings() {
        AppHelper.prepareExit(context);
        finish();
    }

    /**
     * Mirrors updateAutoEmailSummaries, but Gmail has no sender title, because the sender is the
     * chosen Google account.
     */
    private void updateGmailSummaries(boolean connected) {
        setCloudConnectedIcon(connected, gmailOauthPreference);
        GmailSettings gmailSettings = CloudAccounts.getGmailSettings();
        String summary;
        //to
        summary = TextUtils.isEmpty(gmailSettings.to) ? getString(R.string.cloud_auto_email_to) : gmailSettings.to;
        gmailToPreference.setTitle(Logger.truncate(summary, 22));
        //subject
        summary = TextUtils.isEmpty(gmailSettings.subject) ? getString(R.string.cloud_auto_email_subject) : gmailSettings.subject;
        gmailSubjectPreference.setTitle(Logger.truncate(summary, 22));
        //body
        summary = TextUtils.isEmpty(gmailSettings.body) ? getString(R.string.cloud_auto_email_message) : gmailSettings.body;
        gmailBodyPreference.setTitle(Logger.truncate(summary, 22));

        //Last email result
        summary = "...";
        switch (gmailSettings.lastResultStatus) {
            case MISCONFIGURED:
                summary = getString(R.string.cloud_auto_email_last_message_result_not_ok);
                break;
            case FAIL:
                summary = getString(R.string.cloud_auto_email_last_message_result_not_ok);
                break;
            case SUCCESS:
                summary = getString(R.string.cloud_auto_email_last_message_result_ok);
                break;
        }
        gmailLastEmailResultPreference.setSummary(summary);
    }

    private void updateFtpSummaries(boolean connected) {
        setCloudConnectedIcon(connected, ftpPreference);

        // Builds a map from stored protocol value to display label by pairing the two resource
        // arrays by index. The arrays must line up entry for entry, and the values array must be
        // at least as long as the labels array, or the loop goes out of bounds.
        HashMap<String, String> encryptionMap = new HashMap<>();
        String[] encryptionArray = getResources().getStringArray(R.array.cloud_ftp_encryptions);
        String[] encryptionValuesArray = getResources().getStringArray(R.array.cloud_ftp_encryptions_values);
        for (int i = 0; i < encryptionArray.length; i++) {
            encryptionMap.put(encryptionValuesArray[i], encryptionArray[i]);
        }

        FtpSettings ftpSettings = CloudAccounts.getFtpSettings();
        ftpAddressPreference.setTitle(TextUtils.isEmpty(ftpSettings.address) ? getString(R.string.cloud_server_address) : ftpSettings.address);
        ftpUsernamePreference.setTitle(TextUtils.isEmpty(ftpSettings.username) ? getString(R.string.cloud_username) : ftpSettings.username);
        // An unset protocol falls back to "FTP". A stored value missing from the map gives a null
        // summary.
        ftpProtocolPreference.setSummary(encryptionMap.get(PrefsStore.get(AppHelper.getContext()).getString("FTP_PROTOCOL", "FTP")));
    }

    private void checkDropboxLink() {
        //Finish a requested Dropbox link once the auth activity returns
        if (dropboxLinkRequested) {
            if (Logger.DEBUG)
                Logger.getInstance().log(logTag, "isDropboxLinkRequested, DropboxClient.isConnected() ? " + DropboxClient.isConnected());
            // Runs only while a link is pending and no connection exists yet. A non-null token
            // from the auth screen is handed to the client; a null one means the user backed out,
            // and the switch is turned off.
            if (DropboxClient.isConnected() == false) {
                String accessToken = DropboxAuth.getAccessToken();
                if (accessToken != null) {
                    DropboxClient.getInstance().setAccessToken(accessToken);
                    if (Logger.DEBUG)
                        Logger.getInstance().log(logTag, "DROPBOX accessToken received");
                    Toast.makeText(context, R.string.cloud_connected, Toast.LENGTH_SHORT).show();
                } else {
                    // This runs from onResume before the listener is registered, so the revert
                    // does not take the listener's Dropbox off branch. The icon is then set by
                    // updateSummaries from DropboxClient.isConnected().
                    dropboxLinkSwitch.setChecked(false);
                    if (Logger.DEBUG)
                        Logger.getInstance().log(logTag, "Dropbox link cancelled");
                }
            }
        }
    }

    /**
     * Only the URL and username titles change; the password title is never replaced with the
     * stored value.
     */
    private void updateWebdavSummaries(boolean connected) {
        setCloudConnectedIcon(connected, webdavPreference);
        WebdavSettings webdavSettings = CloudAccounts.getWebdavSettings();
        webdavUrlPreference.setTitle(TextUtils.isEmpty(webdavSettings.url) ? getString(R.string.cloud_server_address) : webdavSettings.url);
        webdavUsernamePreference.setTitle(TextUtils.isEmpty(webdavSettings.username) ? getString(R.string.cloud_username) : webdavSettings.username);
    }

    /**
     * Every key looked up here must exist in the inflated XML. A missing one gives null and fails
     * at its first listener or cast.
     */
    private void findPreferences() {
        //prefs
        uploadLimitPreference = (ListPreference) findPreference("CLOUD_UPLOAD_LIMIT");
        // The upload-limit entry is taken off the screen but the field keeps the object, so
        // updateSummaries can still set its title without a null check.
        if (PrefsStore.uploadLimitEnabled == false) {
            getPreferenceScreen().removePreference(uploadLimitPreference);
        }
        //web server activity
        webServerPreference = findPreference("WEBSERVER_PREFERENCE");
        webServerPreference.setOnPreferenceClickListener(this);
        //dropbox
        dropboxPreference = findPreference("DROPBOX_PREFERENCE");
        dropboxLinkSwitch = (SwitchPreferenceCompact) findPreference("DROPBOX_LINK");
        dropboxLinkSwitch.setOnPreferenceClickListener(this);
        reSyncDropboxPreference = findPreference("RE_SYNC_TO_DROPBOX");
        reSyncDropboxPreference.setOnPreferenceClickListener(this);
        //googedrive
        googleDrivePreference = findPreference("GOOGLEDRIVE_PREFERENCE");
        googleDriveLinkSwitch = (SwitchPreferenceCompact) findPreference("GOOGLE_DRIVE_LINK");
        googleDriveLinkSwitch.setOnPreferenceClickListener(this);
        reSyncGoogleDrivePreference = findPreference("RE_SYNC_TO_GOOGLE_DRIVE");
        reSyncGoogleDrivePreference.setOnPreferenceClickListener(this);
        //onedrive
        oneDrivePreference = findPreference("ONE_DRIVE_PREFERENCE");
        oneDriveLinkSwitch = (SwitchPreferenceCompact) findPreference("ONE_DRIVE_LINK");
        oneDriveLinkSwitch.setOnPreferenceClickListener(this);
        reSyncOneDrivePreference = findPreference("RE_SYNC_TO_ONE_DRIVE");
        reSyncOneDrivePreference.setOnPreferenceClickListener(this);
        //webdav
        webdavPreference = findPreference("WEBDAV_PREFERENCE");
        uploadToWebdavSwitch = (SwitchPreferenceCompact) findPreference("UPLOAD_TO_WEBDAV_WHEN_RECORDING_FINISHED");
        uploadToWebdavSwitch.setOnPreferenceClickListener(this);
        webdavUrlPreference = (EditTextPreference) findPreference("WEBDAV_URL");
        webdavUsernamePreference = (EditTextPreference) findPreference("WEBDAV_USERNAME");
        webdavPasswordPreference = (EditTextPreference) findPreference("WEBDAV_PASSWORD");
        webdavTestPreference = findPreference("WEBDAV_TEST");
        webdavTestPreference.setOnPreferenceClickListener(this);
        webdavResyncPreference = findPreference("WEBDAV_RESYNC");
        webdavResyncPreference.setOnPreferenceClickListener(this);
        //FTP
        ftpPreference = findPreference("FTP_PREFERENCE");
        uploadToFtpSwitch = (SwitchPreferenceCompact) findPreference("UPLOAD_TO_FTP_WHEN_RECORDING_FINISHED");
        uploadToFtpSwitch.setOnPreferenceClickListener(this);
        ftpProtocolPreference = (ListPreference) findPreference("FTP_PROTOCOL");
        ftpAddressPreference = (EditTextPreference) findPreference("FTP_ADRESS");
        ftpUsernamePreference = (EditTextPreference) findPreference("FTP_USERNAME");
        ftpPasswordPreference = (EditTextPreference) findPreference("FTP_PASSWORD");
        ftpTestPreference = findPreference("FTP_TEST");
        ftpTestPreference.setOnPreferenceClickListener(this);
        ftpResyncPreference = findPreference("FTP_RESYNC");
        ftpResyncPreference.setOnPreferenceClickListener(this);
        //Auto Email
        autoEmailPreference = findPreference("AUTO_EMAIL_PREFERENCE");
        // One default summary serves both the section header and the send switch.
        String defaultSummary = MailServices.getDefaultSummary();
        autoEmailPreference.setSummary(defaultSummary);
        sendEmailSwitch = (SwitchPreferenceCompact) findPreference("SEND_EMAIL_WHEN_RECORDING_FINISHED");
        sendEmailSwitch.setSummary(defaultSummary);
        sendEmailSwitch.setOnPreferenceClickListener(this);
        smtpUsernamePreference = (EditTextPreference) findPreference("SMTP_USERNAME");
        smtpPasswordPreference = (EditTextPreference) findPreference("SMTP_PASSWORD");
        smtpToPreference = (EditTextPreference) findPreference("SMTP_TO");
        smtpSubjectPreference = (EditTextPreference) findPreference("SMTP_SUBJECT");
        smtpBodyPreference = (EditTextPreference) findPreference("SMTP_BODY_MESSAGE");
        lastEmailResultPreference = findPreference("LAST_EMAIL_RESULT");
        lastEmailResultPreference.setOnPreferenceClickListener(this);

        //gmail
        gmailOauthPreference = findPreference("GMAIL_OAUTH_PREFERENCE");
        gmailSendEmailSwitch = (SwitchPreferenceCompact) findPreference("GMAIL_OAUTH_SEND_EMAIL");
        gmailSendEmailSwitch.setOnPreferenceClickListener(this);
        gmailToPreference = (EditTextPreference) findPreference("GMAIL_OAUTH_TO");
        gmailSubjectPreference = (EditTextPreference) findPreference("GMAIL_OAUTH_SUBJECT");
        gmailBodyPreference = (EditTextPreference) findPreference("GMAIL_OAUTH_BODY_MESSAGE");
        gmailLastEmailResultPreference = findPreference("GMAIL_OAUTH_LAST_EMAIL_RESULT");
        gmailLastEmailResultPreference.setOnPreferenceClickListener(this);
    }

    /**
     * Shows a dialog only when the last send failed or was misconfigured; any other status leaves
     * the tap without effect. The flag picks whether the Gmail or SMTP settings are read.
     */
    private void showLastEmailResult(boolean isGmail) {

        String lastEmailResultText = "";
        EmailResult.Status statusResult = EmailResult.Status.NONE;

        if (isGmail) {
            GmailSettings gmailSettings = CloudAccounts.getGmailSettings();
            statusResult = gmailSettings.lastResultStatus;
            lastEmailResultText = gmailSettings.lastResultMessage;
        } else {
            EmailSettings emailSettings = CloudAccounts.getEmailSettings();
            statusResult = emailSettings.lastResultStatus;
            lastEmailResultText = emailSettings.lastResultMessage;
        }

        if (statusResult == EmailResult.Status.FAIL || statusResult == EmailResult.Status.MISCONFIGURED) {

            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setTitle(R.string.cloud_auto_email_last_message_result);
            // The stored message is captured here, so the Send button shares the text as it was
            // when the dialog opened.
            final String body = lastEmailResultText;
            final EditText input = new EditText(context);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            input.setText(body);
            alert.setView(input);
            alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.cancel();
                }
            });
            alert.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    // Send hands the message to any app that accepts plain text, through the
                    // system chooser, with the result title as subject.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.cloud_auto_email_last_message_result));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                    sendIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.send)));
                }
            });
            alert.show();
        }

    }

    private void setupGoogleDrive() {
        if (Logger.DEBUG)
            Logger.getInstance().log(logTag, "GoogleDrive setup");
        // A client from an earlier switch-on is disconnected before it is replaced, so its
        // callbacks stop and only the new client can report an outcome.
        if (googleApiClient != null)
            googleApiClient.disconnect();
        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(DriveConfig.API)
                .addScope(DriveConfig.SCOPE_FILE)
                .build();
        // A successful connect sets the linked icon. A suspended connection is only logged and
        // leaves the switch and icon as they are.
        googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
                if (Logger.DEBUG)
                    Logger.getInstance().log(logTag, "GoogleDrive connected");
                Toast.makeText(context, R.string.cloud_connected, Toast.LENGTH_SHORT).show();
                setCloudConnectedIcon(true, googleDrivePreference);
            }

            @Override
            public void onConnectionSuspended(int cause) {
                if (Logger.DEBUG)
                    Logger.getInstance().log(logTag, "GoogleDrive connection suspended");
            }
        });

        googleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult result) {
                if (Logger.DEBUG)
                    Logger.getInstance().log(logTag, "GoogleDrive failed to connect " + result.toString());
                setCloudConnectedIcon(false, googleDrivePreference);
                // When Google Play services offers a resolution, such as account choice or
                // consent, its screen is started with request code 1. onActivityResult then
                // reconnects on OK or turns the switch off otherwise.
                if (result.hasResolution()) {
                    try {
                        if (Logger.DEBUG)
                            Logger.getInstance().log(logTag, "GoogleDrive start account picker");
                        result.startResolutionForResult((Activity) context, 1);
                    } catch (IntentSender.SendIntentException exception) {
                        if (Logger.DEBUG)
                            Logger.getInstance().log(logTag, "Exception while starting resolution activity" + exception.getMessage());
                        // If the resolution screen cannot be started, the client simply tries to
                        // connect again.
                        googleApiClient.connect();
                    }
                } else {
                    // Without a resolution, an error dialog for the code is shown, but not while
                    // the activity is finishing, since a dialog cannot attach to a closing window.
                    if (!isFinishing()) {
                        GoogleErrorDialog.getErrorDialog(result.getErrorCode(), CloudSettingsActivity.this, 0).show();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (Logger.DEBUG)
            Logger.getInstance().log(logTag, "onActivityResult requestCode:" + requestCode + ", resultCode:" + resultCode);
        // Routes each returning screen: code 1 for the Drive resolution, REQUEST_CODE_PICK_ACCOUNT
        // for the account chooser and REQUEST_CODE_ACCOUNT_AUTHORIZATION for the token consent
        // screen. Any other code goes to the superclass.
        switch (requestCode) {
            case 1://google drive auth on connect. Reconnect
                if (resultCode == Activity.RESULT_OK) {
                    if (Logger.DEBUG)
                        Logger.getInstance().log(logTag, "Google drive connection authorized. Connecting");
                    googleApiClient.connect();
                } else {
                    if (Logger.DEBUG)
                        Logger.getInstance().log(logTag, "Google drive connection cancelled!");
                    // A refused or cancelled resolution turns the switch off. With the listener
                    // registered, that shows the disconnected toast and icon.
                    googleDriveLinkSwitch.setChecked(false);
                    setCloudConnectedIcon(false, googleDrivePreference);
                }
                break;
            case REQUEST_CODE_PICK_ACCOUNT: //gmail account picker
                if (resultCode == Activity.RESULT_OK) {
                    if (Logger.DEBUG)
                        Logger.getInstance().log(logTag, "Gmail account picked");
                    // The chooser returns the chosen name in KEY_ACCOUNT_NAME; it is stored and a
                    // token is then requested for it.
                    onGmailAccountSelected(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                } else {
                    if (Logger.DEBUG)
                        Logger.getInstance().log(logTag, "Gmail account pick denied!");
                    gmailSendEmailSwitch.setChecked(false);
                }
                break;

            case REQUEST_CODE_ACCOUNT_AUTHORIZATION:

                if (resultCode == Activity.RESULT_OK) {
                    if (Logger.DEBUG)
                        Logger.getInstance().log(logTag, "Gmail connection authorized. Get token");
                    // Once the user grants access, the token request is repeated and should now
                    // return a token instead of a consent screen.
                    requestGmailToken();

                } else {
                    if (Logger.DEBUG)
                        Logger.getInstance().log(logTag, "Gmail connection denied!");
                    gmailSendEmailSwitch.setChecked(false);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppHelper.initActivity runs before super.onCreate, so whatever it sets up is in place
        // before the activity builds its window.
        AppHelper.initActivity(this);
        // Below API 11 the theme is set before super.onCreate, because a theme must be set before
        // any view is created. That path has no toolbar layout.
        if (Build.VERSION.SDK_INT < 11) {
            setTheme(android.R.style.Theme_Black);
            super.onCreate(savedInstanceState);
        } else {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.common_settings_activity);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

        }
        // The order matters: the preferences file name must be set before inflation, context is
        // set after, and findPreferences needs the inflated tree.
        configurePreferences();

        addPreferencesFromResource(R.xml.activity_cloud_services_settings);
        context = this;
        findPreferences();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so that exit always goes through exitSettings instead of the
        // default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitSettings();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem i) {
        switch (i.getItemId()) {
            case android.R.id.home:
                exitSettings();
                return true;
        }
        return super.onOptionsItemSelected(i);
    }

    @Override
    protected void onPause() {
        // Matches the registration in onResume, so no change events reach this screen while it is
        // paused.
        preferenceManager.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the Drive client if one was built; it stays null when Drive was never switched
        // on.
        if (googleApiClient != null)
            googleApiClient.disconnect();
        super.onDestroy();
    }

    /**
     * Each check is a separate if on object identity; at most one matches a given preference.
     * Returning true marks every click as handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        //Open webserver activity
        if (preference == webServerPreference) {
            // Logger.canOpenWebServer decides whether the web server screen opens or an error
            // toast is shown.
            if (Logger.canOpenWebServer(context)) {
                Intent in = new Intent(this, WebServerActivity.class);
                startActivity(in);
            } else {
                Toast.makeText(context, R.string.cloud_webserver_error, Toast.LENGTH_LONG).show();
            }
        }
        if (preference == reSyncDropboxPreference) {
            confirmReSync(reSyncDropboxPreference);
        }

        if (preference == reSyncGoogleDrivePreference) {
            confirmReSync(reSyncGoogleDrivePreference);
        }

        if (preference == webdavTestPreference) {
            testWebdavConnection();
        }
        if (preference == webdavResyncPreference) {
            confirmReSync(webdavResyncPreference);
        }

        if (preference == reSyncOneDrivePreference) {
            confirmReSync(reSyncOneDrivePreference);
        }

        if (preference == ftpTestPreference) {
            testFtpConnection();
        }
        if (preference == ftpResyncPreference) {
            confirmReSync(ftpResyncPreference);
        }

        if (preference == lastEmailResultPreference) {
            showLastEmailResult(false);
        }
        if (preference == gmailLastEmailResultPreference) {
            showLastEmailResult(true);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are passed to PermissionManager, which runs the granted or denied
        // callback given in connectGmail.
        PermissionManager.getInstance().onResult(permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Logger.DEBUG)
            Logger.getInstance().log(logTag, "Onresume called");
        // The Dropbox check runs first, so any revert of its switch happens before the listener is
        // registered and the icons below are drawn.
        checkDropboxLink();
        //set summaries
        updateSummaries();
        // Registered last, so nothing done above in onResume reaches the listener.
        preferenceManager.getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    /**
     * Dropbox's icon comes from the live client state. Every other service's icon comes from its
     * stored switch value, and WebDAV, FTP and both email sections also redraw their titles.
     */
    private void updateSummaries() {
        if (Logger.DEBUG)
            Logger.getInstance().log(logTag, "setSummaries called");
        //prefs
        uploadLimitPreference.setTitle(Logger.formatTitle(getString(R.string.cloud_upload_limit_tit), uploadLimitPreference.getEntry()));

        boolean isDropboxLinked = DropboxClient.isConnected();
        setCloudConnectedIcon(isDropboxLinked, dropboxPreference);

        boolean isGoogleDriveLinked = PrefsStore.get(AppHelper.getContext()).getBoolean("GOOGLE_DRIVE_LINK", false);
        setCloudConnectedIcon(isGoogleDriveLinked, googleDrivePreference);

        boolean isOneDriveLinked = PrefsStore.get(AppHelper.getContext()).getBoolean("ONE_DRIVE_LINK", false);
        setCloudConnectedIcon(isOneDriveLinked, oneDrivePreference);

        boolean isWebdavLinked = PrefsStore.get(AppHelper.getContext()).getBoolean("UPLOAD_TO_WEBDAV_WHEN_RECORDING_FINISHED", false);
        updateWebdavSummaries(isWebdavLinked);

        boolean isFtpEnabled = PrefsStore.get(AppHelper.getContext()).getBoolean("UPLOAD_TO_FTP_WHEN_RECORDING_FINISHED", false);
        updateFtpSummaries(isFtpEnabled);

        boolean isEmailEnabled = PrefsStore.get(AppHelper.getContext()).getBoolean("SEND_EMAIL_WHEN_RECORDING_FINISHED", false);
        updateAutoEmailSummaries(isEmailEnabled);

        boolean isGmailEnabled = PrefsStore.get(AppHelper.getContext()).getBoolean("GMAIL_OAUTH_SEND_EMAIL", false);
        updateGmailSummaries(isGmailEnabled);


    }

    private void testWebdavConnection() {
        final WebdavSettings webdavSettings = CloudAccounts.getWebdavSettings();
        final WebdavUploader webdavUploader = new WebdavUploader(webdavSettings);
        // The uploader is built before the check, but nothing is sent unless the settings are
        // configured and the device is online.
        if (!webdavSettings.isConfigured()) {
            Toast.makeText(context, R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
            return;
        }
        if (Logger.isInternetAvailable(context) == false) {
            Toast.makeText(context, R.string.internet_conn_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // Runs the network check off the main thread. onPreExecute disables the test entry so
        // repeated taps cannot start parallel tests, and onPostExecute shows the result.
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean testConnection(Void... param) {
                // The test passes only if the "ASRRecordings" folder URL built by the uploader
                // exists on the server; a reachable server without that folder counts as a
                // failure.
                String folderUrl = webdavUploader.buildFolderUrl("ASRRecordings");
                return webdavUploader.exists(folderUrl);
            }

            protected void showResult(Boolean result) {
                // On success the entry's title becomes "connected" and it stays disabled until one
                // of the WebDAV text changes refreshes the screen. On failure it is enabled again
                // for another try.
                if (result) {
                    webdavTestPreference.setTitle(R.string.cloud_connected);
                    webdavTestPreference.setEnabled(false);
                } else {
                    webdavTestPreference.setEnabled(true);
                    Toast.makeText(context, R.string.cloud_connection_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected Boolean doInBackground(Void... param) {
                return testConnection(param);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                showResult(result);
            }

            @Override
            protected void onPreExecute() {
                webdavTestPreference.setEnabled(false);
                Toast.makeText(context, R.string.cloud_please_wait, Toast.LENGTH_SHORT).show();
            }
        }.execute();

    }

    private void testFtpConnection() {

        final FtpSettings ftpSettings = CloudAccounts.getFtpSettings();
        if (!ftpSettings.isConfigured()) {
            Toast.makeText(context, R.string.cloud_check_entry, Toast.LENGTH_SHORT).show();
            return;
        }
        if (Logger.isInternetAvailable(context) == false) {
            Toast.makeText(context, R.string.internet_conn_required, Toast.LENGTH_SHORT).show();
            return;
        }
        new AsyncTask<Void, Void, Boolean>() {
            protected Boolean testConnection(Void... param) {
                FtpClient ftpClient = new FtpClient();
                // Setup is checked first: MISCONFIGURED from init ends the test with false before
                // any connect is tried.
                EmailResult.Status status = ftpClient.init(ftpSettings);
                if (Logger.DEBUG)
                    Logger.getInstance().log("checkFTPConenction()", "init() response was :" + status.toString());
                if (status == EmailResult.Status.MISCONFIGURED) {
                    if (Logger.DEBUG)
                        Logger.getInstance().log("checkFTPConenction()", "Show account wrong account details notification");
                    return false;
                }
                // A FAIL from connect ends the test. Any other status goes on to the folder check.
                status = ftpClient.connect();
                if (Logger.DEBUG)
                    Logger.getInstance().log("checkFTPConenction()", "connectResponse() response was :" + status.toString());
                if (status == EmailResult.Status.FAIL) {
                    if (Logger.DEBUG)
                        Logger.getInstance().log("checkFTPConenction()", "Show connection error notification");
                    return false;
                }
                // As with WebDAV, success means the "ASRRecordings" folder exists. The client is
                // disconnected only on this path.
                boolean folderExists = ftpClient.folderExists("ASRRecordings");
                ftpClient.disconnect();
                return folderExists;

            }

            protected void showResult(Boolean result) {
                if (result) {
                    // A successful test leaves the entry disabled with a "connected" title. Later
                    // edits to the FTP address, username or password enable it again.
                    ftpTestPreference.setTitle(R.string.cloud_connected);
                    ftpTestPreference.setEnabled(false);
                } else {
                    ftpTestPreference.setEnabled(true);
                    Toast.makeText(context, R.string.cloud_connection_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected Boolean doInBackground(Void... param) {
                return testConnection(param);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                showResult(result);
            }

            @Override
            protected void onPreExecute() {
                ftpTestPreference.setEnabled(false);
                Toast.makeText(context, R.string.cloud_please_wait, Toast.LENGTH_SHORT).show();
            }
        }.execute();

    }

    /**
     * The premium-only switches all lead here after turning themselves back off. Yes opens the
     * store page; No only closes the dialog.
     */
    private void showPremiumDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(context);
        adb.setTitle(R.string.warning);
        adb.setMessage(R.string.premium_feature)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // startActivity throws when no app can open the market URI, so any
                        // exception from openRatePage becomes the "no market" toast.
                        try {
                            openRatePage();
                        } catch (Exception e) {
                            Toast.makeText(context, R.string.no_market, Toast.LENGTH_LONG).show();
                        }
                    }
                }).setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void openRatePage() {
        // Opens the store listing for AppHelper.PACKAGE_NAME. NO_HISTORY keeps the store screen
        // out of the back stack once the user leaves it.
        Intent gotoMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppHelper.PACKAGE_NAME));
        gotoMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        startActivity(gotoMarket);
        // The analytics event is sent only after startActivity returns; if the store cannot open,
        // the exception skips it.
        AppHelper.getAnalytics().send(new Analytics.EventBuilder()
                .setCategory("ui_action")
                .setAction("button_press")
                .setLabel("rate_me_button")
                .build());
    }

    //gmail

    private void connectGmail() {
        // GET_ACCOUNTS must be granted before accounts can be listed; a denial turns the Gmail
        // switch off with a toast.
        PermissionManager.getInstance().requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                accountManager = AccountManager.get(context);
                gmailSettings = CloudAccounts.getGmailSettings();
                // When a token is already stored, this path disconnects: the token is invalidated
                // and removed, and the summaries show unlinked.
                if (gmailSettings.isConnected()) {
                    accountManager.invalidateAuthToken("com.google", gmailSettings.token);
                    if (Logger.DEBUG)
                        Logger.getInstance().log(logTag, "Invalidated GmailOAuth2 token");
                    PrefsStore.get(AppHelper.getContext()).remove("GMAIL_OAUTH_KEY");
                    Toast.makeText(context, R.string.cloud_disconnected, Toast.LENGTH_LONG).show();
                    updateGmailSummaries(false);
                } else {
                    // API 14 and up use the system account chooser with an activity result; older
                    // versions load accounts and show this screen's own list dialog.
                    if (Build.VERSION.SDK_INT >= 14)
                        startAccountChooser();
                    else
                        pickGmailAccount();
                }
            }

            @Override
            public void onPermissionDenied(String permission) {
                Toast.makeText(context, R.string.permission_error, Toast.LENGTH_SHORT).show();
                gmailSendEmailSwitch.setChecked(false);
            }
        });

    }

    private void addGoogleAccount() {
        // API 19 and up can limit the add-account screen to Google accounts. Older versions open
        // the generic add-account settings.
        if (Build.VERSION.SDK_INT >= 19) {
            if (Logger.DEBUG)
                Logger.getInstance().log(logTag, "Kitkat and above, intent with EXTRA_ACCOUNT_TYPES");
            Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{"com.google"});
            startActivity(intent);
        } else {
            if (Logger.DEBUG)
                Logger.getInstance().log(logTag, "Below kitkat, intent with ACTION_ADD_ACCOUNT");
            startActivity(new Intent(Settings.ACTION_ADD_ACCOUNT_SETTINGS));
        }
        // The switch is turned off because no account is chosen yet; after adding one, the user
        // turns Gmail on again to restart the flow.
        gmailSendEmailSwitch.setChecked(false);
    }

    /**
     * Loads Google accounts asynchronously. An empty result sends the user to add an account;
     * otherwise the list dialog is shown.
     */
    private void pickGmailAccount() {
        AccountLoader accountLoader = new AccountLoader(this,
                new AccountLoader.AccountsListener<AccountLoader.AccountEntry>() {
                    @Override
                    public void onAccountsLoaded(List<AccountLoader.AccountEntry> accounts) {
                        if (accounts.size() == 0) {
                            if (Logger.DEBUG)
                                Logger.getInstance().log(logTag, "No account found");
                            addGoogleAccount();
                        } else {
                            if (Logger.DEBUG)
                                Logger.getInstance().log(logTag, accounts.size() + " account(s) found");
                            showAccountChooser(accounts);
                        }
                    }
                });
        accountLoader.execute();
    }

    @TargetApi(14)
    private void startAccountChooser() {

        Intent accountChooserIntent;
        // API 23 and up use the overload without alwaysPromptForAccount. Older versions pass true,
        // so the chooser appears even with a single account.
        if (Build.VERSION.SDK_INT >= 23) {
            accountChooserIntent = AccountManager.newChooseAccountIntent(
                    null, // selectedAccount
                    null, // allowableAccounts
                    new String[]{"com.google"}, // allowableAccountTypes
                    null, // descriptionOverrideText
                    null, // addAccountAuthTokenType
                    null, // addAccountRequiredFeatures
                    null); // addAccountOptions
        } else {
            accountChooserIntent = AccountManager.newChooseAccountIntent(
                    null, // selectedAccount
                    null, // allowableAccounts
                    new String[]{"com.google"}, // allowableAccountTypes
                    true, // alwaysPromptForAccount
                    null, // descriptionOverrideText
                    null, // addAccountAuthTokenType
                    null, // addAccountRequiredFeatures
                    null); // addAccountOptions
        }
        // The chosen account comes back in onActivityResult under REQUEST_CODE_PICK_ACCOUNT.
        startActivityForResult(accountChooserIntent, REQUEST_CODE_PICK_ACCOUNT);
    }

    private void requestGmailToken() {
        gmailSettings = CloudAccounts.getGmailSettings();
        if (Logger.DEBUG)
            Logger.getInstance().log(logTag, "GmailOAuth2Credentials are: " + gmailSettings.toString());
        if (Logger.DEBUG)
            Logger.getInstance().log(logTag, "Getting list of accounts");
        // accountManager is obtained here when connectGmail's permission callback has not set it
        // in this instance. account stays null when no Google account name equals
        // gmailSettings.accountName.
        if (accountManager == null)
            accountManager = AccountManager.get(context);
        // Picks the first Google account whose name equals the stored account name exactly.
        Account[] accounts = accountManager.getAccountsByType("com.google");
        Account account = null;
        for (Account candidate : accounts) {
            if (Logger.DEBUG)
                Logger.getInstance().log(logTag, "Check if account: " + candidate.name + " matches to selected account: " + gmailSettings.accountName);
            if (candidate.name.equals(gmailSettings.accountName)) {
                account = candidate;
                break;
            }
        }
        if (Logger.DEBUG)
            Logger.getInstance().log(logTag, "getAuthToken for : " + account);
        // The token type is "oauth2:" followed by the stored scope. The result, or a screen asking
        // for consent, is delivered to TokenCallback.
        accountManager.getAuthToken(
                account,
                "oauth2:" + gmailSettings.scope,
                null,
                CloudSettingsActivity.this,
                new TokenCallback(), null);
    }

    private void invalidateGmailToken() {
        // Invalidates the stored token with AccountManager, then removes it from storage. The next
        // getAuthToken for that account then cannot return the cached token.
        AccountManager am = AccountManager.get(this);
        gmailSettings = CloudAccounts.getGmailSettings();
        am.invalidateAuthToken("com.google", gmailSettings.token);
        if (Logger.DEBUG)
            Logger.getInstance().log(logTag, "Invalidating token");
        PrefsStore.get(AppHelper.getContext()).remove("GMAIL_OAUTH_KEY");
    }

    /**
     * Receives the getAuthToken result. With no handler given, AccountManager runs it on the main
     * thread, so it can update preferences and show toasts directly.
     */
    class TokenCallback implements AccountManagerCallback<Bundle> {
        private TokenCallback() {
        }

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                Bundle result = future.getResult();
                Intent extra = (Intent) result.get(AccountManager.KEY_INTENT);
                // A KEY_INTENT in the result means the user must approve access first. That screen
                // returns through REQUEST_CODE_ACCOUNT_AUTHORIZATION, which requests the token
                // again.
                if (extra != null) {
                    startActivityForResult(extra, REQUEST_CODE_ACCOUNT_AUTHORIZATION);
                } else {
                    String token = result.getString(AccountManager.KEY_AUTHTOKEN);
                    if (Logger.DEBUG)
                        Logger.getInstance().log(logTag, "Setting new token");
                    // The token is saved under GMAIL_OAUTH_KEY, the key that invalidateGmailToken
                    // and connectGmail's disconnect path later remove.
                    PrefsStore.get(AppHelper.getContext()).putString("GMAIL_OAUTH_KEY", token);
                    Toast.makeText(context, R.string.cloud_connected, Toast.LENGTH_LONG).show();
                    updateGmailSummaries(true);
                }
            } catch (Exception e) {
                if (Logger.DEBUG)
                    Logger.getInstance().log(logTag, "Gmail connection denied!");
                gmailSendEmailSwitch.setChecked(false);
                Toast.makeText(context, R.string.cloud_connection_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
