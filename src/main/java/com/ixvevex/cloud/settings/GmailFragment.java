/*
 * Settings screen that links a Google account for sending recordings by Gmail and edits the
 * recipient, subject and body. Turning the switch on asks for GET_ACCOUNTS (request 1). If no
 * account is stored yet, the grant opens the account picker (2016). The picked name is saved, any
 * old token is invalidated, and requestAuthToken asks AccountManager for an OAuth2 token.
 * TokenCallback either starts the consent screen (2015), whose approval repeats the token request,
 * or stores the token and broadcasts that Gmail is connected. Turning the switch off invalidates
 * and removes the token. Titles and summaries are rebuilt from CloudConfigManager credentials on
 * resume and after each edit.
 */
package com.ixvevex.cloud.settings;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import androidx.core.app.ActivityCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixvevex.asr.App;
import com.ixvevex.asr.R;
import com.ixvevex.cloud.CloudPendingUploadsActivity;

import com.ixvevex.asr.AppUtils;
import com.ixvevex.asr.common.permissions.PermissionUtils;
import com.ixvevex.asr.debug.DebugLog;
import com.ixvevex.asr.debug.Logger;
import com.ixvevex.cloud.AppContext;
import com.ixvevex.cloud.AppPreferences;
import com.ixvevex.cloud.CloudConfigManager;
import com.ixvevex.cloud.CloudServiceType;
import com.ixvevex.cloud.EmailResult;
import com.ixvevex.cloud.EmailTestTask;
import com.ixvevex.cloud.GmailCredentials;
import com.ixvevex.cloud.TestCallback;

public class GmailFragment extends BaseSettingsFragment {


    private SwitchPreference sendEmailPreference;
    private EditTextPreference toPreference;
    private EditTextPreference subjectPreference;
    private AccountManager accountManager;
    private GmailCredentials credentials;
    private Preference testPreference;
    private Preference lastResultPreference;
    private EditTextPreference bodyPreference;
    private Preference pendingUploadsPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_gmail);
        getActivity().setTitle(R.string.settings_gmail);

        //send email
        sendEmailPreference = (SwitchPreference) findPreference("GMAIL_OAUTH_SEND_EMAIL");
        // The fragment is the click listener for the switch, test, last-result and pending-uploads
        // entries; onPreferenceClicked tells them apart by identity.
        sendEmailPreference.setOnPreferenceClickListener(this);

        //test
        testPreference = findPreference("GMAIL_OAUTH_TEST");
        testPreference.setOnPreferenceClickListener(this);

        //to
        toPreference = (EditTextPreference) findPreference("GMAIL_OAUTH_TO");

        //subject
        subjectPreference = (EditTextPreference) findPreference("GMAIL_OAUTH_SUBJECT");

        //body
        bodyPreference = (EditTextPreference) findPreference("GMAIL_OAUTH_BODY_MESSAGE");

        //result
        lastResultPreference = findPreference("GMAIL_OAUTH_LAST_EMAIL_RESULT");
        lastResultPreference.setOnPreferenceClickListener(this);

        //pending uploads
        pendingUploadsPreference = findPreference("GMAIL_OAUTH_PENDING_UPLOADS");
        pendingUploadsPreference.setOnPreferenceClickListener(this);

        //remove notification option on Oreo and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PreferenceCategory prefOtherSettings = (PreferenceCategory) findPreference("GMAIL_PREFERENCE_OTHER_SETTINGS");
            Preference prefUploadNotification = findPreference("GMAIL_UPLOAD_NOTIFICATION");
            prefOtherSettings.removePreference(prefUploadNotification);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume so the titles pick up changes made outside this screen, such
        // as a new last result.
        refreshSendEmailState();
    }

    private void refreshSendEmailState() {
        // The stored switch value, not the widget state, decides whether the account name is shown
        // as the summary.
        boolean sendEmail = AppPreferences.getInstance(AppContext.getContext()).getBoolean(AppPreferences.CloudPreferenceKeys.GMAIL_OAUTH_SEND_EMAIL, false);
        refreshSummaries(sendEmail);
    }

    @Override
    public boolean onPreferenceClicked(Preference preference) {
        //Last Result
        if (preference == lastResultPreference && isAdded()) {
            GmailCredentials tmpCr = CloudConfigManager.getGmailCredentials();
            // Offers to send the stored result text by email only after a failed or misconfigured
            // send; for any other status the click does nothing.
            if (tmpCr.status == EmailResult.ResultCode.FAIL || tmpCr.status == EmailResult.ResultCode.MISCONFIGURED) {
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.error_log_subject));
                emailIntent.putExtra(Intent.EXTRA_TEXT, tmpCr.lastResult);
                emailIntent.setType("text/plain");

                getActivity().startActivity(Intent.createChooser(emailIntent, getActivity().getString(R.string.send_log_title)));
            }
        }

        //Test
        if (preference == testPreference) {
            sendTestEmail();
        }

        //Pending uploads
        if (preference == pendingUploadsPreference) {
            startActivity(CloudPendingUploadsActivity.createIntent(getActivity(), CloudServiceType.GMAILOAUTH));

        }
        // Every click is reported as handled, including clicks on the switch.
        return true;
    }

    private void sendTestEmail() {
        // The test runs only with a network connection; otherwise only a toast is shown.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            new EmailTestTask(getActivity(), new TestCallback() {

                @Override
                public void onTestStarted() {
                    // The button is disabled while the test runs so it cannot be started twice.
                    testPreference.setEnabled(false);
                    Toast.makeText(getActivity(), R.string.uploading, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onTestFinished(boolean result) {
                    // After a successful test the button stays disabled with a "connected" title;
                    // only a failed test enables it again.
                    if (result) {
                        GmailFragment.this.testPreference.setTitle(R.string.gmail_connected);
                        GmailFragment.this.testPreference.setEnabled(false);
                    } else {
                        GmailFragment.this.testPreference.setEnabled(true);
                        Toast.makeText(getActivity(), R.string.gmail_connection_denied, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onTestCancelled() {
                }
            }).execute();
        } else {
            Toast.makeText(getActivity(), R.string.no_network_available, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets each text entry's title to its value, or to a default string when empty, passed through
     * AppUtils.truncate with a limit of 22.
     */
    private void refreshSummaries(boolean sendEmail) {
        GmailCredentials creds = CloudConfigManager.getGmailCredentials();

        //To
        String sum = TextUtils.isEmpty(creds.toAddress) ? getString(R.string.no_email_address_has_been_set) : creds.toAddress;
        toPreference.setTitle(AppUtils.truncate(sum, 22));

        //Subject
        sum = TextUtils.isEmpty(creds.subject) ? getString(R.string.subject_default) : creds.subject;
        subjectPreference.setTitle(AppUtils.truncate(sum, 22));

        //Body
        sum = TextUtils.isEmpty(creds.body) ? getString(R.string.body_default) : creds.body;
        bodyPreference.setTitle(AppUtils.truncate(sum, 22));

        //AccountName
        if (sendEmail) {
            sum = creds.accountName;
            sendEmailPreference.setSummary(sum);
        }

        //Result
        String resultString = "...";
        switch (creds.status) {
            case FAIL:
                resultString = getString(R.string.failed_check_screen);
                break;
            case MISCONFIGURED:
                resultString = getString(R.string.failed_check_screen);
                break;
            case SUCCESS:
                resultString = getString(R.string.last_is_successful);
                break;
        }
        lastResultPreference.setSummary(resultString);
    }

    @Override
    public void onSharedPreferenceChanged(String key) {

        //if send email is turned on, request the permission; if turned off, wipe the token
        if (key.equals("GMAIL_OAUTH_SEND_EMAIL")) {

            // The listener is detached while this handler works, so the setChecked and setText
            // calls below write preferences without being reported back into this method.
            unregisterPreferenceListener();
            if (sendEmailPreference.isChecked()) {

                // Without the paid version's cloud access, the switch is reset and the user told.
                // Otherwise the permission request continues in onPermissionResult with code 1.
                if (!AppContext.isCloudAllowed()) {
                    sendEmailPreference.setChecked(false);
                    showPermissionDialog();
                } else {
                    if (Logger.debug)
                        Logger.getInstance().log("GmailFragment", "Request GET_ACCOUNTS permission");
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.GET_ACCOUNTS}, 1);
                }
            } else {
                // Switching off invalidates the stored token, tells other parts that Gmail is
                // disconnected, and asks the user to re-link.
                invalidateToken();
                broadcastChange(CloudServiceType.GMAILOAUTH, false);
                Toast.makeText(getActivity(), R.string.please_re_link_to_gmail, Toast.LENGTH_LONG).show();
            }
            registerPreferenceListener();
        }

        //if send email to changed, check if it is valid email address or not
        if (key.equals("GMAIL_OAUTH_TO")) {
            unregisterPreferenceListener();
            String tmpTo = AppPreferences.getInstance(AppContext.getContext()).getString(AppPreferences.CloudPreferenceKeys.GMAIL_OAUTH_TO, "");
            // An empty address is allowed. A non-empty invalid one, such as "abc", is cleared from
            // both the widget and the stored preferences.
            if (!AppUtils.isValidEmail(tmpTo) && tmpTo.length() > 0) {
                Toast.makeText(getActivity(), R.string.invalid_email, Toast.LENGTH_SHORT).show();
                toPreference.setText("");
                AppPreferences.getInstance(AppContext.getContext()).remove(AppPreferences.CloudPreferenceKeys.GMAIL_OAUTH_TO);
                if (Logger.debug) {
                    Logger.getInstance().log("GmailFragment", "GMAIL_OAUTH_TO is not a valid email");
                }
            }
            // Re-reads the credentials so the title shows the new address, or the default text if
            // it was cleared.
            refreshSendEmailState();
            registerPreferenceListener();
        }

        //change the summary of subject or body
        if (key.equals("GMAIL_OAUTH_SUBJECT") || key.equals("GMAIL_OAUTH_BODY_MESSAGE")) {
            // Subject and body need no check; only their titles are refreshed.
            unregisterPreferenceListener();
            refreshSendEmailState();
            registerPreferenceListener();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 2015 is the consent screen started by TokenCallback. Approval repeats the token
            // request; refusal turns the switch off.
            case 2015:
                if (resultCode == Activity.RESULT_OK) {
                    if (Logger.debug) {
                        Logger.getInstance().log("GmailFragment", "Gmail connection authorized. Get token");
                    }
                    requestAuthToken();
                } else {
                    if (Logger.debug) {
                        Logger.getInstance().log("GmailFragment", "Gmail connection denied!");
                    }
                    sendEmailPreference.setChecked(false);
                }
                break;
            // 2016 is the account picker started by pickAccount. The chosen account name arrives
            // in the result extras under KEY_ACCOUNT_NAME.
            case 2016:
                if (resultCode == Activity.RESULT_OK) {
                    if (Logger.debug) {
                        Logger.getInstance().log("GmailFragment", "Gmail account picked");
                    }
                    onAccountPicked(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));

                } else {
                    if (Logger.debug) {
                        Logger.getInstance().log("GmailFragment", "Gmail account pick denied!");
                    }
                    sendEmailPreference.setChecked(false);
                }
                break;
        }
    }

    @Override
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the GET_ACCOUNTS request made when the switch is turned on.
        if (requestCode == 1) {
            if (PermissionUtils.allGranted(grantResults)) {
                if (App.debug) {
                    DebugLog.log("GmailFragment", "GET_ACCOUNTS granted");
                }
                accountManager = AccountManager.get(getActivity());
                credentials = CloudConfigManager.getGmailCredentials();
                // If an account is already stored, the grant is only used to invalidate its token
                // and remove the stored key. The user is asked to re-link, and the picker is not
                // opened.
                if (credentials.hasAccount()) {
                    accountManager.invalidateAuthToken("com.google", credentials.token);
                    if (Logger.debug) {
                        Logger.getInstance().log("GmailFragment", "Invalidated GmailOAuth2 token");
                    }
                    AppPreferences.getInstance(AppContext.getContext()).remove(AppPreferences.CloudPreferenceKeys.GMAIL_OAUTH_KEY);
                    Toast.makeText(getActivity(), R.string.please_re_link_to_gmail, Toast.LENGTH_LONG).show();
                    refreshSummaries(false);
                    broadcastChange(CloudServiceType.GMAILOAUTH, false);
                } else {
                    pickAccount();
                }
            } else {
                if (App.debug) {
                    DebugLog.log("GmailFragment", "GET_ACCOUNTS denied");
                }
                Toast.makeText(getActivity(), R.string.permission_denied, Toast.LENGTH_SHORT).show();
                // The listener is detached so that turning the switch off here does not run the
                // switch-off path in onSharedPreferenceChanged.
                unregisterPreferenceListener();
                sendEmailPreference.setChecked(false);
                registerPreferenceListener();
            }
        }
    }

    private void pickAccount() {
        Intent intent;
        // From Android 6.0 the picker intent is built with the overload that has no
        // alwaysPromptForAccount flag. Older versions use the older overload with that flag set to
        // true. Both limit the choice to "com.google" accounts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null);
        } else {
            intent = AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
        }


        startActivityForResult(intent, 2016);
    }

    private void requestAuthToken() {

        accountManager = AccountManager.get(getActivity());
        // Credentials are reloaded so the lookup uses the account name that onAccountPicked has
        // just saved.
        credentials = CloudConfigManager.getGmailCredentials();
        if (Logger.debug) {
            Logger.getInstance().log("GmailFragment", "GmailOAuth2Credentials are: " + credentials.toString());
            Logger.getInstance().log("GmailFragment", "Getting list of accounts");
        }
        Account[] accountArray = accountManager.getAccountsByType("com.google");
        Account corresponding = null;
        // The loop stops at the first account whose name exactly equals the stored account name.
        for (Account acc : accountArray) {
            if (Logger.debug) {
                Logger.getInstance().log("GmailFragment", "Check if account: " + acc.name + " matches to selected account: " + credentials.accountName);
            }
            if (acc.name.equals(credentials.accountName)) {
                corresponding = acc;
                break;
            }
        }
        if (Logger.debug) {
            Logger.getInstance().log("GmailFragment", "getAuthToken for : " + corresponding);
        }
        // The token type is "oauth2:" followed by the stored scope. Passing the activity lets
        // AccountManager show its own prompts. With a null handler, the callback runs on the main
        // thread.
        accountManager.getAuthToken(corresponding, "oauth2:" + credentials.scope, null, getActivity(), new TokenCallback(), null);

    }

    /**
     * Receives the token request result. It either continues with user consent or stores the
     * token; any exception from getResult turns the switch off.
     */
    class TokenCallback implements AccountManagerCallback<Bundle> {

        private TokenCallback() {
        }

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                Bundle bundle = future.getResult();
                Intent launch = (Intent) bundle.get(AccountManager.KEY_INTENT);
                // A returned KEY_INTENT means the user must approve access first; the outcome
                // returns through onActivityResult with code 2015.
                if (launch != null) {
                    startActivityForResult(launch, 2015);
                } else {
                    String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    if (Logger.debug) {
                        Logger.getInstance().log("GmailFragment", "Setting new token");
                    }
                    AppPreferences.getInstance(AppContext.getContext()).putString(AppPreferences.CloudPreferenceKeys.GMAIL_OAUTH_KEY, token);
                    // The token is stored and the change broadcast even if the fragment is
                    // detached; only the toast and the summary refresh need it attached.
                    if (isAdded()) {
                        Toast.makeText(getActivity(), R.string.gmail_connected, Toast.LENGTH_LONG).show();
                        refreshSummaries(true);
                    }
                    broadcastChange(CloudServiceType.GMAILOAUTH, true);
                }
            } catch (Exception e) {
                if (Logger.debug) {
                    Logger.getInstance().log("GmailFragment", "Gmail connection denied!");
                }
                sendEmailPreference.setChecked(false);
                if (isAdded()) {
                    Toast.makeText(getActivity(), R.string.gmail_connection_denied, Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Invalidates the cached token in AccountManager so the next request fetches a new one, then
     * removes the stored copy.
     */
    private void invalidateToken() {
        AccountManager au = AccountManager.get(getActivity());
        credentials = CloudConfigManager.getGmailCredentials();
        au.invalidateAuthToken("com.google", credentials.token);
        if (Logger.debug) {
            Logger.getInstance().log("GmailFragment", "Invalidating token");
        }
        AppPreferences.getInstance(AppContext.getContext()).remove(AppPreferences.CloudPreferenceKeys.GMAIL_OAUTH_KEY);

    }

    private void onAccountPicked(String accountName) {
        // The account name is saved before the token steps; invalidateToken and requestAuthToken
        // each reload credentials from CloudConfigManager afterwards.
        AppPreferences.getInstance(AppContext.getContext()).putString(AppPreferences.CloudPreferenceKeys.GMAIL_OAUTH_USERID, accountName);
        if (Logger.debug) {
            Logger.getInstance().log("GmailFragment", "Gmail connection authorized for account: " + accountName + ". Get token");
        }
        invalidateToken();
        requestAuthToken();
    }


}
