package com.ixvevex.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.ixvevex.asr.PaidVersion;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;
import com.ixvevex.cloud.settings.AutoEmailFragment;
import com.ixvevex.cloud.settings.NewCloudSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/** Each saved recording sent by e-mail, automatic (SMTP login) or Gmail (token), to a mail server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class EmailUploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    SharedPreferences prefs;
    GreenMail smtp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        CloudUploadTest.setNetwork(ConnectivityManager.TYPE_WIFI);
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.getManagers().getUserManager().setAuthRequired(true);
        smtp.setUser("me@gmail.com", "me@gmail.com", "secret");
        smtp.start();
        prefs.edit().putString("SMTP_SERVER", "127.0.0.1:" + smtp.getSmtp().getPort())
                .putString("GMAIL_OAUTH_SMTP_SERVER", "127.0.0.1:" + smtp.getSmtp().getPort()).commit();
    }

    @After
    public void tearDown() {
        smtp.stop();
        PaidVersion.set(false);
    }

    /** The automatic e-mail set up on its settings screen, as a new user does. */
    void setUpAutomaticEmail(String password) {
        PaidVersion.set(true);
        Intent open = new Intent(app, NewCloudSettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, AutoEmailFragment.class.getName());
        AutoEmailFragment email = (AutoEmailFragment) Robolectric.buildActivity(NewCloudSettingsActivity.class, open).setup().get().currentFragment;
        email.usernamePreference.setText("me@gmail.com");
        email.passwordPreference.setText(password);
        email.toPreference.setText("boss@example.org");
        email.subjectPreference.setText("Meeting");
        email.sendEmailSwitch.setChecked(true);
    }

    static void assertMail(MimeMessage mail, String to, String subject, String body, RecordingFile recording) throws Exception {
        assertEquals(to, mail.getAllRecipients()[0].toString());
        assertEquals(subject, mail.getSubject());
        MimeMultipart parts = new MimeMultipart(mail.getDataHandler().getDataSource());
        assertEquals(body, new String(parts.getBodyPart(0).getInputStream().readAllBytes()));
        assertEquals(recording.getName(), parts.getBodyPart(1).getFileName());
        assertArrayEquals(Files.readAllBytes(recording.getFile().toPath()), parts.getBodyPart(1).getInputStream().readAllBytes());
    }

    static int status(RecordingFile recording, CloudServiceType type) {
        return RecordingRepository.getInstance().getRecording(recording.getId()).getCloudStatus(type);
    }

    /** The failed recording is listed on the service's pending screen, and its error notification shows. */
    void assertPendingWithErrorNotification(CloudServiceType type, int notification) throws Exception {
        CloudPendingUploadsActivity pending = Robolectric.buildActivity(CloudPendingUploadsActivity.class, CloudPendingUploadsActivity.createIntent(app, type)).setup().get();
        CloudUploadTest.await(() -> pending.adapter != null);
        assertEquals(1, pending.adapter.getCount());
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(notification));
    }

    @Test
    public void theAutomaticEmailSendsEachSavedRecordingAttached() throws Exception {
        setUpAutomaticEmail("secret");
        RecordingFile first = CloudUploadTest.saveRecording(tmp.newFolder());
        RecordingFile second = CloudUploadTest.saveRecording(tmp.newFolder());
        CloudUploadTest.runStartedServices();

        MimeMessage[] mails = smtp.getReceivedMessages();
        assertEquals(2, mails.length);
        assertMail(mails[0], "boss@example.org", "Meeting - " + first.getName(), "The recording " + first.getName() + " is attached.", first);
        assertMail(mails[1], "boss@example.org", "Meeting - " + second.getName(), "The recording " + second.getName() + " is attached.", second);
        CloudUploadTest.await(() -> status(second, CloudServiceType.AUTO_EMAIL) == EmailResult.ResultCode.SUCCESS.getValue());
        assertEquals(EmailResult.ResultCode.SUCCESS.getValue(), status(first, CloudServiceType.AUTO_EMAIL));
    }

    @Test
    public void aWrongPasswordLeavesTheRecordingPendingWithAnErrorNotification() throws Exception {
        setUpAutomaticEmail("wrong");
        RecordingFile recording = CloudUploadTest.saveRecording(tmp.newFolder());
        CloudUploadTest.runStartedServices();

        CloudUploadTest.await(() -> status(recording, CloudServiceType.AUTO_EMAIL) == EmailResult.ResultCode.MISCONFIGURED.getValue());
        assertEquals(0, smtp.getReceivedMessages().length);
        assertPendingWithErrorNotification(CloudServiceType.AUTO_EMAIL, 5000);
        assertFalse(prefs.getString("LAST_EMAIL_RESULT_DATA", "").isEmpty());
        assertFalse(prefs.getBoolean("SEND_EMAIL_WHEN_RECORDING_FINISHED", true));
    }

    @Test
    public void aRefusedGmailTokenLeavesTheRecordingPendingWithAnErrorNotification() throws Exception {
        prefs.edit().putBoolean("GMAIL_OAUTH_SEND_EMAIL", true).putString("GMAIL_OAUTH_USERID", "me@gmail.com").putString("GMAIL_OAUTH_KEY", "expired").commit();
        RecordingFile recording = CloudUploadTest.saveRecording(tmp.newFolder());
        CloudUploadTest.runStartedServices();

        CloudUploadTest.await(() -> status(recording, CloudServiceType.GMAILOAUTH) == EmailResult.ResultCode.MISCONFIGURED.getValue());
        assertEquals(0, smtp.getReceivedMessages().length);
        assertPendingWithErrorNotification(CloudServiceType.GMAILOAUTH, 5001);
        assertFalse(prefs.getString("GMAIL_OAUTH_LAST_EMAIL_RESULT_DATA", "").isEmpty());
    }
}
