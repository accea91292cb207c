package com.ixvevex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.ixvevex.asr.PaidVersion;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.R;
import com.ixvevex.asr.service.RecorderService;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;
import com.ixvevex.cloud.settings.FTPFragment;
import com.ixvevex.cloud.settings.NewCloudSettingsActivity;
import com.ixvevex.cloud.settings.WebDavFragment;
import com.ixvevex.cloud.settings.WebHookFragment;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** The cloud jobs as a user meets them, against an FTP server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class CloudUploadTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    FtpServer server;
    File home;
    int port;

    /** An FTP server on 127.0.0.1 (a free port) with the user rec/secret, writing to home. */
    public static FtpServer startFtp(File home) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("rec");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        home = tmp.newFolder("ftp");
        server = startFtp(home);
        port = ((DefaultFtpServer) server).getListener("default").getPort();
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static void enableFtp(String address) {
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("UPLOAD_TO_FTP_WHEN_RECORDING_FINISHED", true).putString("FTP_PROTOCOL", "FTP")
                .putString("FTP_ADRESS", address).putString("FTP_USERNAME", "rec").putString("FTP_PASSWORD", "secret").commit();
    }

    static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A short recording made and saved by the recorder service, which then hands it to the uploads. */
    RecordingFile saveRecording() throws Exception {
        return saveRecording(tmp.newFolder());
    }

    static RecordingFile saveRecording(File folder) throws Exception {
        AppSettings.getInstance().putString(AppSettings.SettingKey.RECORDING_FOLDER, folder.getAbsolutePath());
        AppSettings.getInstance().putString(AppSettings.SettingKey.RECORDING_FORMAT, "WAV");
        ShadowSettings.setCanDrawOverlays(true);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
        });
        Robolectric.buildService(RecorderService.class, new Intent("com.ixvevex.asr.widget.RecordWidget.RECORD")).create().startCommand(0, 1)
                .withIntent(new Intent("com.ixvevex.asr.Notification.Action.STOP")).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        return RecordingRepository.getInstance().findByPath(saved[0].getAbsolutePath());
    }

    /** Runs the upload jobs the app has handed to its upload services, as the system would. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (CloudIntentService.class.isAssignableFrom(service)) {
                Robolectric.buildService((Class<CloudIntentService>) service, intent).create().get().onHandleIntent(intent);
            }
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    static int ftpStatus(RecordingFile recording) {
        return RecordingRepository.getInstance().getRecording(recording.getId()).cloudFtpStatus;
    }

    CloudPendingUploadsActivity openPending() throws InterruptedException {
        CloudPendingUploadsActivity activity = Robolectric.buildActivity(CloudPendingUploadsActivity.class,
                CloudPendingUploadsActivity.createIntent(app, CloudServiceType.FTP)).setup().get();
        await(() -> activity.adapter != null);
        return activity;
    }

    @Test
    public void aSavedRecordingIsPendingThenUploadedToTheFtpServer() throws Exception {
        enableFtp("ftp://127.0.0.1:" + port);
        RecordingFile recording = saveRecording();

        assertEquals(1, openPending().adapter.getCount());

        runStartedServices();
        await(() -> ftpStatus(recording) == EmailResult.ResultCode.SUCCESS.getValue());
        File[] uploaded = new File(home, "ASRRecordings").listFiles();
        assertEquals(1, uploaded.length);
        String name = recording.getName();
        assertTrue(uploaded[0].getName().startsWith(name.substring(0, name.lastIndexOf('.')) + "_"));
        assertEquals(recording.getFile().length(), uploaded[0].length());
        assertEquals(0, openPending().adapter.getCount());
    }

    @Test
    public void aFailingServiceLeavesThePendingEntryAndAnErrorNotificationThatOpensCloudSettings() throws Exception {
        enableFtp("ftp://127.0.0.1:" + closedPort());
        RecordingFile recording = saveRecording();
        runStartedServices();
        await(() -> ftpStatus(recording) == EmailResult.ResultCode.FAIL.getValue());

        assertEquals(1, openPending().adapter.getCount());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4995);
        assertNotNull(notification);
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NewCloudSettingsActivity.class.getName(), opened.getComponent().getClassName());
        PreferenceActivity settings = Robolectric.buildActivity(NewCloudSettingsActivity.class, opened).setup().get();
        PreferenceActivity.Header ftp = (PreferenceActivity.Header) settings.getListAdapter().getItem(0);
        assertEquals(app.getString(R.string.cloud_ftp), ftp.getTitle(app.getResources()));
    }

    @Test
    public void theFtpSettingsScreenTestsTheServerItNames() throws Exception {
        Intent open = new Intent(app, NewCloudSettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, FTPFragment.class.getName());
        NewCloudSettingsActivity settings = Robolectric.buildActivity(NewCloudSettingsActivity.class, open).setup().get();
        FTPFragment ftp = (FTPFragment) settings.currentFragment;
        ftp.addressPreference.setText("not an address");
        assertEquals("", ftp.addressPreference.getText());
        assertEquals("Server address (ftp://host:port)", String.valueOf(ftp.addressPreference.getTitle()));
        assertEquals("Server address (ftp://host:port)", String.valueOf(ftp.addressPreference.getDialogTitle()));
        ftp.addressPreference.setText("ftp://127.0.0.1:" + port);
        ftp.usernamePreference.setText("rec");
        ftp.passwordPreference.setText("secret");
        ftp.testPreference.getOnPreferenceClickListener().onPreferenceClick(ftp.testPreference);
        await(() -> app.getString(R.string.cloud_connected).equals(String.valueOf(ftp.testPreference.getTitle())));
        assertTrue(new File(home, "ASRRecordings").isDirectory());
    }

    @Test
    public void aSecureFtpAddressIsKept() throws Exception {
        Intent open = new Intent(app, NewCloudSettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, FTPFragment.class.getName());
        FTPFragment ftp = (FTPFragment) Robolectric.buildActivity(NewCloudSettingsActivity.class, open).setup().get().currentFragment;
        ftp.protocolPreference.setValue("FTPES");
        ftp.addressPreference.setText("ftpes://127.0.0.1:" + port);
        assertEquals("ftpes://127.0.0.1:" + port, ftp.addressPreference.getText());
    }

    @Test
    public void uploadNowFromThePendingScreen() throws Exception {
        RecordingFile recording = saveRecording();
        runStartedServices();
        enableFtp("ftp://127.0.0.1:" + port);
        CloudPendingUploadsActivity activity = openPending();
        assertEquals(1, activity.adapter.getCount());

        shadowOf(activity.listView).performItemClick(0);
        activity.actionMode.getMenu().performIdentifierAction(R.id.pending_cloud_upload_manual, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(app).peekNextStartedService() != null);
        runStartedServices();
        await(() -> ftpStatus(recording) == EmailResult.ResultCode.SUCCESS.getValue());
        assertEquals(1, new File(home, "ASRRecordings").listFiles().length);
        // once uploaded, the recording leaves the list
        await(() -> activity.adapter.getCount() == 0);
    }

    @Test
    public void aWebHookIsSetUpTestedAndGetsEachSavedRecording() throws Exception {
        PaidVersion.set(true);
        try (MockWebServer hook = new MockWebServer()) {
            hook.enqueue(new MockResponse().setBody("hello from the hook"));
            hook.enqueue(new MockResponse().setBody("stored"));
            Intent open = new Intent(app, NewCloudSettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, WebHookFragment.class.getName());
            WebHookFragment settings = (WebHookFragment) Robolectric.buildActivity(NewCloudSettingsActivity.class, open).setup().get().currentFragment;
            settings.urlPreference.setText("127.0.0.1:" + hook.getPort() + "/recordings");
            assertEquals("http://127.0.0.1:" + hook.getPort() + "/recordings", settings.urlPreference.getText());
            settings.uploadSwitch.setChecked(true);
            settings.testPreference.getOnPreferenceClickListener().onPreferenceClick(settings.testPreference);
            await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            EditText answer = ShadowDialog.getLatestDialog().findViewById(R.id.editTextResponse);
            assertEquals("200 hello from the hook", answer.getText().toString());
            assertEquals("name=test", hook.takeRequest().getBody().readUtf8());

            RecordingFile recording = saveRecording();
            runStartedServices();
            RecordedRequest posted = hook.takeRequest();
            assertEquals("/recordings", posted.getPath());
            assertTrue(posted.getBody().readUtf8().contains("filename=\"" + recording.getName() + "\""));
            await(() -> RecordingRepository.getInstance().getRecording(recording.getId()).cloudWebHookStatus == EmailResult.ResultCode.SUCCESS.getValue());
        } finally {
            PaidVersion.set(false);
        }
    }

    @Test
    public void aWebDavServerIsSetUpTestedAndGetsEachSavedRecording() throws Exception {
        try (MockWebServer dav = new MockWebServer()) {
            dav.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) {
                    boolean login = ("Basic " + java.util.Base64.getEncoder().encodeToString("rec:secret".getBytes())).equals(request.getHeader("Authorization"));
                    return new MockResponse().setResponseCode(!login ? 401 : request.getMethod().equals("PROPFIND") ? 207 : 201);
                }
            });
            Intent open = new Intent(app, NewCloudSettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, WebDavFragment.class.getName());
            WebDavFragment settings = (WebDavFragment) Robolectric.buildActivity(NewCloudSettingsActivity.class, open).setup().get().currentFragment;
            assertEquals("Server address", String.valueOf(settings.urlPreference.getTitle()));
            settings.urlPreference.setText("http://127.0.0.1:" + dav.getPort() + "/dav");
            settings.usernamePreference.setText("rec");
            settings.passwordPreference.setText("secret");
            settings.uploadSwitch.setChecked(true);
            settings.testPreference.getOnPreferenceClickListener().onPreferenceClick(settings.testPreference);
            await(() -> app.getString(R.string.cloud_connected).equals(String.valueOf(settings.testPreference.getTitle())));
            assertEquals("PROPFIND /dav/", dav.takeRequest().getRequestLine().replace(" HTTP/1.1", ""));
            assertEquals("MKCOL /dav/ASRRecordings", dav.takeRequest().getRequestLine().replace(" HTTP/1.1", ""));

            RecordingFile recording = saveRecording();
            runStartedServices();
            await(() -> RecordingRepository.getInstance().getRecording(recording.getId()).cloudWebDavStatus == EmailResult.ResultCode.SUCCESS.getValue());
            dav.takeRequest();
            dav.takeRequest();
            RecordedRequest put = dav.takeRequest();
            assertEquals("PUT /dav/ASRRecordings/" + recording.getName().replace(" ", "%20"), put.getRequestLine().replace(" HTTP/1.1", ""));
            assertEquals(recording.getFile().length(), put.getBodySize());
        }
    }

    @Test
    public void anUnreachableWebDavServerIsTestedAndUploadedToAsAFailure() throws Exception {
        Intent open = new Intent(app, NewCloudSettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, WebDavFragment.class.getName());
        WebDavFragment settings = (WebDavFragment) Robolectric.buildActivity(NewCloudSettingsActivity.class, open).setup().get().currentFragment;
        settings.urlPreference.setText("http://127.0.0.1:" + closedPort() + "/dav");
        settings.usernamePreference.setText("rec");
        settings.passwordPreference.setText("secret");
        settings.uploadSwitch.setChecked(true);
        settings.testPreference.getOnPreferenceClickListener().onPreferenceClick(settings.testPreference);
        await(() -> app.getString(R.string.cloud_connection_error).equals(String.valueOf(settings.testPreference.getTitle())));

        RecordingFile recording = saveRecording();
        runStartedServices();
        await(() -> RecordingRepository.getInstance().getRecording(recording.getId()).getCloudTries(CloudServiceType.WEBDAV) == 1);
        assertEquals(EmailResult.ResultCode.FAIL.getValue(), RecordingRepository.getInstance().getRecording(recording.getId()).cloudWebDavStatus);
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4996));
    }
}
