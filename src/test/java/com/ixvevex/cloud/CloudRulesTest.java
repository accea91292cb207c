package com.ixvevex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import android.preference.PreferenceActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Status;
import com.ixvevex.asr.PaidVersion;
import com.ixvevex.asr.R;
import com.ixvevex.asr.commons.activity.UpgradeActivity;
import com.ixvevex.cloud.settings.AutoEmailFragment;
import com.ixvevex.cloud.settings.FTPFragment;
import com.ixvevex.cloud.settings.GoogleDriveFragment;
import com.ixvevex.cloud.settings.NewCloudSettingsActivity;
import com.ixvevex.asr.jobscheduler.JobSchedulerService;
import com.ixvevex.asr.receiver.MobileDataConnectionStateChangeReceiver;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/** The rules the upload jobs rest on: results and try counts, the queue, disconnects and when uploads run. */
@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        PaidVersion.set(false);
    }

    RecordingFile recording(String name, int bytes) throws Exception {
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        RecordingFile recording = new RecordingFile.Builder(app, file).build();
        RecordingRepository.getInstance().insert(recording);
        return recording;
    }

    static RecordingFile reload(RecordingFile recording) {
        return RecordingRepository.getInstance().getRecording(recording.getId());
    }

    void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    Intent nextStartedService() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void onlyFailedAndMisconfiguredResultsRaiseTheTryCountAndTheLastResultIsKept() throws Exception {
        RecordingFile recording = recording("a.wav", 10);
        File file = recording.getFile();
        CloudConfigManager.sendResult(app, EmailResult.ResultCode.FAIL, file, CloudServiceType.FTP);
        CloudUploadTest.await(() -> reload(recording).cloudFtpTries == 1);
        CloudConfigManager.sendResult(app, EmailResult.ResultCode.MISCONFIGURED, file, CloudServiceType.FTP);
        CloudUploadTest.await(() -> reload(recording).cloudFtpTries == 2);
        CloudConfigManager.sendResult(app, EmailResult.ResultCode.SUCCESS, file, CloudServiceType.FTP);
        CloudUploadTest.await(() -> reload(recording).cloudFtpStatus == EmailResult.ResultCode.SUCCESS.getValue());
        assertEquals(2, reload(recording).cloudFtpTries);
        assertEquals(0, reload(recording).cloudDropboxStatus);

        CloudConfigManager.sendResult(app, EmailResult.ResultCode.FAIL, new File(tmp.getRoot(), "unknown.wav"), CloudServiceType.FTP);
        CloudUploadTest.await(() -> shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4995) != null);
    }

    @Test
    public void switchingOnAServiceIsForThePaidVersion() {
        Intent open = new Intent(app, NewCloudSettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, FTPFragment.class.getName());
        NewCloudSettingsActivity settings = Robolectric.buildActivity(NewCloudSettingsActivity.class, open).setup().get();
        FTPFragment ftp = (FTPFragment) settings.currentFragment;
        ftp.uploadSwitch.setChecked(true);
        assertFalse(ftp.uploadSwitch.isChecked());
        // a free user is asked, and Yes opens the upgrade screen
        android.app.AlertDialog question = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.premium_feature), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        PaidVersion.set(true);
        ftp.uploadSwitch.setChecked(true);
        assertTrue(prefs.getBoolean("UPLOAD_TO_FTP_WHEN_RECORDING_FINISHED", false));
        assertEquals(app.getString(R.string.cloud_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkingGoogleDriveWithoutPlayServicesEndsInTheirDialog() {
        PaidVersion.set(true);
        Intent open = new Intent(app, NewCloudSettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, GoogleDriveFragment.class.getName());
        GoogleDriveFragment drive = (GoogleDriveFragment) Robolectric.buildActivity(NewCloudSettingsActivity.class, open).setup().get().currentFragment;
        drive.linkPreference.setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(drive.linkPreference.isChecked());
        assertFalse(prefs.getBoolean("GOOGLE_DRIVE_LINK", false));
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(com.google.android.gms.base.R.string.common_google_play_services_install_text, app.getString(R.string.app_name)),
                shadowOf(dialog).getMessage().toString());
    }

    /** Play services as a device with them reports them. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minimumVersion) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void linkingGoogleDriveWithPlayServicesSignsInAndKeepsThePickedAccount() {
        PaidVersion.set(true);
        Intent open = new Intent(app, NewCloudSettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, GoogleDriveFragment.class.getName());
        NewCloudSettingsActivity activity = Robolectric.buildActivity(NewCloudSettingsActivity.class, open).setup().get();
        ((GoogleDriveFragment) activity.currentFragment).linkPreference.setChecked(true);
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());

        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
                .putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new Account("me@gmail.com", "com.google"))));
        assertEquals("me@gmail.com", prefs.getString("GOOGLE_DRIVE_ACCOUNTNAME", null));
        assertTrue(prefs.getBoolean("GOOGLE_DRIVE_LINK", false));
        assertEquals(app.getString(R.string.cloud_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theQueueHoldsWhatAServiceStillOwesWithinTheTriesAndTheSizeLimit() throws Exception {
        RecordingFile waiting = recording("waiting.wav", 10);
        RecordingFile sent = recording("sent.wav", 10);
        sent.setFtpStatus(EmailResult.ResultCode.SUCCESS.getValue());
        RecordingFile givenUp = recording("given-up.wav", 10);
        givenUp.setFtpStatus(EmailResult.ResultCode.FAIL.getValue());
        givenUp.setFtpTryCount(11);
        recording("large.wav", 6000);
        RecordingRepository.getInstance().update(sent);
        RecordingRepository.getInstance().update(givenUp);
        prefs.edit().putString("CLOUD_UPLOAD_LIMIT", "5000").commit();

        List<CloudFile> pending = AppContext.getPendingJobs(CloudServiceType.FTP, false, false);
        assertEquals(1, pending.size());
        assertEquals(waiting.getFile(), pending.get(0).getFile());
        assertEquals(3, AppContext.getPendingJobs(CloudServiceType.DROPBOX, false, false).size());
        assertEquals(3, AppContext.getPendingJobs(CloudServiceType.FTP, true, false).size());
    }

    @Test
    public void anFtpServiceWithoutCompleteSettingsIsSwitchedOffAndTheUserWarned() throws Exception {
        recording("a.wav", 10);
        prefs.edit().putBoolean("UPLOAD_TO_FTP_WHEN_RECORDING_FINISHED", true).putString("FTP_ADRESS", "ftp://127.0.0.1:21").commit();
        Intent queue = new Intent(app, FTPIntentService.class).putExtra("UPLOAD_JOB", "UPLOAD_JOB_ACTION_PROCESS_QUEUE");
        Robolectric.buildService(FTPIntentService.class, queue).create().get().onHandleIntent(queue);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.getBoolean("UPLOAD_TO_FTP_WHEN_RECORDING_FINISHED", true));
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4995));
    }

    @Test
    public void onMobileDataUploadsWaitForAnUnmeteredNetworkUnlessAllowed() throws Exception {
        prefs.edit().putBoolean("UPLOAD_TO_FTP_WHEN_RECORDING_FINISHED", true).commit();
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        RecordingFile saved = recording("a.wav", 10);
        DropboxSync.uploadRecording(app, saved.getFile());
        assertNull(nextStartedService());
        JobInfo job = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());

        Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        new MobileDataConnectionStateChangeReceiver().onReceive(app, connected);
        assertNull(nextStartedService());
        prefs.edit().putBoolean("UPLOAD_TO_SP_RECORD_WHEN_FINISHED", true).commit();
        new MobileDataConnectionStateChangeReceiver().onReceive(app, connected);
        assertEquals("UPLOAD_JOB_ACTION_PROCESS_QUEUE", nextStartedService().getStringExtra("UPLOAD_JOB"));
    }

    @Test
    public void theScheduledJobRunsThePendingUploads() throws Exception {
        prefs.edit().putBoolean("UPLOAD_TO_FTP_WHEN_RECORDING_FINISHED", true).commit();
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object unsafe = field.get(null);
        JobParameters job = (JobParameters) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, JobParameters.class);
        ReflectionHelpers.setField(job, "jobId", 1);

        assertFalse(Robolectric.buildService(JobSchedulerService.class).create().get().onStartJob(job));
        Intent queue = nextStartedService();
        assertEquals(FTPIntentService.class.getName(), queue.getComponent().getClassName());
        assertTrue(queue.getBooleanExtra("UPLOAD_JOB_COMMAND_ONLY_FAILED", false));
    }

    @Test
    public void theAutomaticEmailTakesAKnownProviderAndSendsWithItsLogin() throws Exception {
        Intent open = new Intent(app, NewCloudSettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, AutoEmailFragment.class.getName());
        AutoEmailFragment email = (AutoEmailFragment) Robolectric.buildActivity(NewCloudSettingsActivity.class, open).setup().get().currentFragment;
        email.usernamePreference.setText("me@example.org");
        assertEquals("", email.usernamePreference.getText());
        assertEquals(app.getString(R.string.cloud_auto_email_not_supported), ShadowToast.getTextOfLatestToast());
        email.usernamePreference.setText("me@gmail.com");
        assertEquals("smtp.gmail.com:587", CloudConfigManager.getAutoEmailSettings().host);

        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.getManagers().getUserManager().setAuthRequired(true);
        smtp.setUser("me@gmail.com", "me@gmail.com", "secret");
        smtp.start();
        try {
            String host = "127.0.0.1:" + smtp.getSmtp().getPort();
            File file = recording("talk.wav", 100).getFile();
            assertEquals(EmailResult.ResultCode.MISCONFIGURED, EmailServiceRegistry.send(host, "me@gmail.com", "wrong", "s", "b", file, "Talk.wav").getResultCode());
            assertEquals(EmailResult.ResultCode.SUCCESS, EmailServiceRegistry.send(host, "me@gmail.com", "secret", "Recording", "Here it is", file, "Talk.wav").getResultCode());
            MimeMessage sent = smtp.getReceivedMessages()[0];
            assertEquals("me@gmail.com", sent.getAllRecipients()[0].toString());
            assertEquals("Talk.wav", new MimeMultipart(sent.getDataHandler().getDataSource()).getBodyPart(1).getFileName());
        } finally {
            smtp.stop();
        }
    }
}
