package com.ixvevex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.ixvevex.asr.PaidVersion;
import com.ixvevex.asr.R;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.cloud.settings.GmailFragment;
import com.ixvevex.cloud.settings.NewCloudSettingsActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import jakarta.mail.internet.MimeMessage;

/** Gmail set up from the cloud settings (paid only): the account is picked, its token fetched, and the test e-mail and each saved recording sent with it. */
@RunWith(RobolectricTestRunner.class)
public class GmailSettingsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        PaidVersion.set(false);
    }

    @Test
    public void aPickedAccountsTokenSendsTheTestEmailThenEachSavedRecording() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AccountManager accounts = AccountManager.get(app);
        Account account = new Account("me@gmail.com", "com.google");
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, "oauth2:https://mail.google.com/", "token-1");

        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.getManagers().getUserManager().setAuthRequired(true);
        smtp.setUser("me@gmail.com", "me@gmail.com", "token-1");
        smtp.start();
        try {
            prefs.edit().putString("GMAIL_OAUTH_SMTP_SERVER", "127.0.0.1:" + smtp.getSmtp().getPort()).commit();
            Intent open = new Intent(app, NewCloudSettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, GmailFragment.class.getName());
            NewCloudSettingsActivity activity = Robolectric.buildActivity(NewCloudSettingsActivity.class, open).setup().get();
            GmailFragment gmail = (GmailFragment) activity.currentFragment;
            SwitchPreference send = (SwitchPreference) gmail.findPreference("GMAIL_OAUTH_SEND_EMAIL");
            send.setChecked(true);
            assertFalse(send.isChecked());
            assertEquals(app.getString(R.string.premium_feature), shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
            PaidVersion.set(true);
            send.setChecked(true);

            shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
            activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_GRANTED});
            ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(2016, chooser.requestCode);
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@gmail.com"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("token-1", prefs.getString("GMAIL_OAUTH_KEY", null));
            assertEquals("me@gmail.com", send.getSummary());

            Preference test = gmail.findPreference("GMAIL_OAUTH_TEST");
            test.getOnPreferenceClickListener().onPreferenceClick(test);
            for (int i = 0; i < 200 && test.getTitle().equals(app.getString(R.string.gmail_test)); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertEquals(app.getString(R.string.gmail_connected), test.getTitle());
            MimeMessage sent = smtp.getReceivedMessages()[0];
            assertEquals("me@gmail.com", sent.getAllRecipients()[0].toString());
            assertTrue(send.isChecked());
            assertTrue(prefs.getBoolean("GMAIL_OAUTH_SEND_EMAIL", false));

            ((EditTextPreference) gmail.findPreference("GMAIL_OAUTH_BODY_MESSAGE")).setText("Notes");
            RecordingFile first = CloudUploadTest.saveRecording(tmp.newFolder());
            RecordingFile second = CloudUploadTest.saveRecording(tmp.newFolder());
            CloudUploadTest.runStartedServices();
            MimeMessage[] mails = smtp.getReceivedMessages();
            assertEquals(3, mails.length);
            EmailUploadTest.assertMail(mails[1], "me@gmail.com", "Voice recording - " + first.getName(), "Notes", first);
            EmailUploadTest.assertMail(mails[2], "me@gmail.com", "Voice recording - " + second.getName(), "Notes", second);
            CloudUploadTest.await(() -> EmailUploadTest.status(second, CloudServiceType.GMAILOAUTH) == EmailResult.ResultCode.SUCCESS.getValue());
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void anAccountPickedAfterTheScreenTurnedGetsItsToken() {
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account("me@gmail.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, "oauth2:https://mail.google.com/", "token-1");
        PaidVersion.set(true);
        Intent open = new Intent(app, NewCloudSettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, GmailFragment.class.getName());
        ActivityController<NewCloudSettingsActivity> screen = Robolectric.buildActivity(NewCloudSettingsActivity.class, open).setup();
        ((SwitchPreference) ((GmailFragment) screen.get().currentFragment).findPreference("GMAIL_OAUTH_SEND_EMAIL")).setChecked(true);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        screen.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        screen.recreate();
        screen.get().onActivityResult(2016, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@gmail.com"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("token-1", PreferenceManager.getDefaultSharedPreferences(app).getString("GMAIL_OAUTH_KEY", null));
    }
}
