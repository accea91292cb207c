package com.ixvevex.cloud2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.ixvevex.asr.R;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.ixvevex.cloud2.client.email.smtp.CustomSMTP;
import com.ixvevex.cloud2.client.email.smtp.SMTPConfig;
import com.ixvevex.cloud.CloudUploadTest;
import com.ixvevex.cloud.replacement.CloudDrivesServer;
import com.ixvevex.cloud2.config.BoxConfig;
import com.ixvevex.cloud2.config.DropBoxConfig;
import com.ixvevex.cloud2.config.GoogleDriveConfig;
import com.ixvevex.cloud2.config.OneDriveConfig;
import com.ixvevex.cloud2.config.SFTPConfig;
import com.ixvevex.cloud2.config.ServiceConfig;
import com.ixvevex.cloud2.config.EMAILConfig;
import com.ixvevex.cloud2.config.WebDAVConfig;
import com.ixvevex.cloud2.config.FTPConfig;
import com.ixvevex.cloud2.config.WebhookConfig;
import com.ixvevex.cloud2.db.DB;
import com.ixvevex.cloud2.entity.CloudService;
import com.ixvevex.cloud2.entity.DeleteQueueItem;
import com.ixvevex.cloud2.entity.UploadJob;
import com.ixvevex.cloud2.entity.UploadJobState;
import com.ixvevex.cloud2.manager.CloudManagerProvider;
import com.ixvevex.cloud2.model.CloudItem;
import com.ixvevex.cloud2.replacement.BoxServer;
import com.ixvevex.cloud2.work.ManualOneTimeDeleteWorker;
import com.ixvevex.cloud2.work.ManualOneTimeUploadWorker;
import com.ixvevex.cloud2.work.PeriodicDeleteWorker;
import com.ixvevex.cloud2.work.PeriodicUploadWorker;

import org.apache.ftpserver.FtpServer;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The cloud services screen, its database and its workers, against an FTP server and a web hook on this machine. */
@RunWith(RobolectricTestRunner.class)
public class Cloud2Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    FtpServer ftp;
    MockWebServer hook;
    File home;
    int ftpPort;
    ExecutorService background;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The singletons of an earlier test hold its application and database file.
        reset(DB.class, "instance", null);
        reset(CloudManagerProvider.class, "cloudManager", CloudManagerProvider.Companion.getInstance());
        home = tmp.newFolder("ftp");
        ftp = CloudUploadTest.startFtp(home);
        ftpPort = ((DefaultFtpServer) ftp).getListener("default").getPort();
        hook = new MockWebServer();
        hook.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        ftp.stop();
        hook.shutdown();
        if (background != null) {
            background.shutdown();
        }
    }

    static void reset(Class<?> type, String name, Object owner) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays the list out and returns its rows' views. */
    static List<TextView> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        List<TextView> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add((TextView) list.getChildAt(i));
        }
        return rows;
    }

    static void tap(RecyclerView list, String text) {
        for (TextView row : rows(list)) {
            if (row.getText().toString().startsWith(text)) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    /** "+", the provider in the picker, then that provider's form. */
    static View openForm(Cloud2Activity activity, String provider) {
        activity.findViewById(R.id.cloud2AddService).performClick();
        idle();
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView), provider);
        return activity.findViewById(R.id.content);
    }

    static void fill(View form, String key, String value) {
        ((EditText) form.findViewWithTag(key)).setText(value);
    }

    static String listed(Cloud2Activity activity) {
        StringBuilder text = new StringBuilder();
        for (TextView row : rows(activity.findViewById(R.id.cloud2ServiceList))) {
            text.append(row.getText()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void servicesAddedThroughTheirFormsAreListedAndKeptAfterARestart() {
        ActivityController<Cloud2Activity> controller = Robolectric.buildActivity(Cloud2Activity.class).setup();
        Cloud2Activity activity = controller.get();
        View form = openForm(activity, "FTP/FTPS");
        fill(form, "serverUrl", "127.0.0.1");
        fill(form, "serverPort", String.valueOf(ftpPort));
        fill(form, "username", "rec");
        fill(form, "password", "secret");
        form.findViewById(R.id.cloud2Save).performClick();
        idle();
        form = openForm(activity, "WebHook");
        fill(form, "serverUrl", hook.url("/hook").toString());
        form.findViewById(R.id.cloud2Save).performClick();
        idle();
        String listed = listed(activity);
        assertTrue(listed, listed.contains("FTP/FTPS\n127.0.0.1") && listed.contains("WebHook\n" + hook.url("/hook")));
        controller.pause().stop().destroy();

        Cloud2Activity restarted = Robolectric.buildActivity(Cloud2Activity.class).setup().get();
        assertEquals(listed, listed(restarted));
    }

    /** The screen's one bar is its layout's toolbar, with the screen's title. */
    @Test
    public void theTitleStandsInTheScreensOwnToolbar() {
        Cloud2Activity activity = Robolectric.buildActivity(Cloud2Activity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar_actionbar);
        assertEquals(app.getString(R.string.cloud2_cloud_services), String.valueOf(toolbar.getTitle()));
    }

    /** SAVE is a filled button in the dark primary colour: its text is white, as before the screen's theme. */
    @Test
    public void theSaveButtonReadsWhite() {
        View form = openForm(Robolectric.buildActivity(Cloud2Activity.class).setup().get(), "FTP/FTPS");
        assertEquals(Color.WHITE, ((TextView) form.findViewById(R.id.cloud2Save)).getCurrentTextColor());
    }

    @Test
    public void aFormWithAnEmptyHostIsRefused() {
        Cloud2Activity activity = Robolectric.buildActivity(Cloud2Activity.class).setup().get();
        View form = openForm(activity, "FTP/FTPS");
        fill(form, "username", "rec");
        fill(form, "password", "secret");
        form.findViewById(R.id.cloud2Save).performClick();
        idle();
        assertEquals(app.getString(R.string.cloud2_invalid_config), ShadowToast.getTextOfLatestToast());
        assertTrue(DB.getInstance(app).cloudServiceDao().getAll().isEmpty());
        assertTrue(activity.findViewById(R.id.cloud2Save) != null);
    }

    @Test
    public void eachProviderThePickerOffersOpensItsForm() {
        Cloud2Activity activity = Robolectric.buildActivity(Cloud2Activity.class).setup().get();
        activity.findViewById(R.id.cloud2AddService).performClick();
        idle();
        List<TextView> offered = rows(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView));
        assertFalse(offered.isEmpty());
        for (TextView provider : offered) {
            provider.performClick();
            idle();
            assertTrue(provider.getText().toString(), activity.findViewById(R.id.cloud2Save) != null);
            activity.getSupportFragmentManager().popBackStackImmediate();
        }
    }

    long addFtp(boolean cloudDelete) {
        FTPConfig config = new FTPConfig();
        config.setServerUrl("127.0.0.1");
        config.setServerPort(ftpPort);
        config.setUsername("rec");
        config.setPassword("secret");
        CloudService service = new CloudService(config.getServiceProvider(), config);
        service.setCloudDeleteEnabled(cloudDelete);
        return DB.getInstance(app).cloudServiceDao().insert(service);
    }

    WorkInfo run(Class<? extends ListenableWorker> worker) throws Exception {
        return run(worker, Data.EMPTY);
    }

    WorkInfo run(Class<? extends ListenableWorker> worker, Data input) throws Exception {
        reset(WorkManagerImpl.class, "sDelegatedInstance", null);
        reset(WorkManagerImpl.class, "sDefaultInstance", null);
        background = Executors.newSingleThreadExecutor();
        WorkManager.initialize(app, new Configuration.Builder().setExecutor(background).setTaskExecutor(background)
                .setDefaultProcessName(Application.getProcessName()).setMinimumLoggingLevel(Log.DEBUG).build());
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker).setInputData(input).build();
        WorkManager workManager = WorkManager.getInstance(app);
        workManager.enqueue(request).getResult().get();
        WorkInfo info = workManager.getWorkInfoById(request.getId()).get();
        long deadline = System.currentTimeMillis() + 20_000;
        while (!info.getState().isFinished() && System.currentTimeMillis() < deadline) {
            idle();
            Thread.sleep(20);
            info = workManager.getWorkInfoById(request.getId()).get();
        }
        return info;
    }

    static CloudItem recording(File file, long id) {
        return new CloudItem(id, Uri.fromFile(file), file, file.getName(), "note " + id, file.length(), 1000L * id, "audio/mp4", 0L, null);
    }

    @Test
    public void theUploadWorkerSendsEachQueuedRecordingToEachService() throws Exception {
        long ftpId = addFtp(false);
        WebhookConfig hookConfig = new WebhookConfig();
        hookConfig.setServerUrl(hook.url("/hook").toString());
        long hookId = DB.getInstance(app).cloudServiceDao().insert(new CloudService(hookConfig.getServiceProvider(), hookConfig));
        hook.enqueue(new MockResponse());
        hook.enqueue(new MockResponse());
        for (int i = 1; i <= 2; i++) {
            File recording = tmp.newFile("recording" + i + ".m4a");
            Files.write(recording.toPath(), ("audio " + i).getBytes());
            CloudItem item = recording(recording, i);
            DB.getInstance(app).uploadJobDao().insert(new UploadJob(ftpId, item));
            DB.getInstance(app).uploadJobDao().insert(new UploadJob(hookId, item));
        }

        assertEquals(WorkInfo.State.SUCCEEDED, run(PeriodicUploadWorker.class).getState());

        for (int i = 1; i <= 2; i++) {
            assertEquals("audio " + i, new String(Files.readAllBytes(new File(home, "ASRRecordings/recording" + i + ".m4a").toPath())));
        }
        List<String> posted = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            RecordedRequest request = hook.takeRequest();
            assertEquals("/hook", request.getPath());
            posted.add(request.getBody().readUtf8());
        }
        String both = String.join("\n", posted);
        assertTrue(both, both.contains("recording1.m4a") && both.contains("audio 1") && both.contains("note 1")
                && both.contains("recording2.m4a") && both.contains("audio 2") && both.contains("note 2"));
        assertTrue(DB.getInstance(app).uploadJobDao().getByStates(new UploadJobState[]{UploadJobState.PENDING, UploadJobState.FAILED}).isEmpty());
    }

    @Test
    public void theDeleteWorkerRemovesAQueuedFileFromAServiceThatDeletes() throws Exception {
        addFtp(true);
        File remote = new File(home, "ASRRecordings/gone.m4a");
        assertTrue(remote.getParentFile().mkdirs());
        Files.write(remote.toPath(), "audio".getBytes());
        DB.getInstance(app).deleteJobDao().insert(new DeleteQueueItem("gone.m4a"));

        assertEquals(WorkInfo.State.SUCCEEDED, run(PeriodicDeleteWorker.class).getState());

        assertFalse(remote.exists());
        assertTrue(DB.getInstance(app).deleteJobDao().getAll().isEmpty());
    }

    @Test
    public void boxTakesAnUploadAndDeletesItOnItsReplacementServer() throws Exception {
        File folder = tmp.newFolder("box");
        BoxServer box = new BoxServer(folder, "token");
        box.start();
        try {
            BoxConfig config = new BoxConfig();
            config.setServerUrl(box.url());
            config.setPassword("token");
            CloudService service = new CloudService(config.getServiceProvider(), config);
            service.setCloudDeleteEnabled(true);
            long id = DB.getInstance(app).cloudServiceDao().insert(service);
            File recording = tmp.newFile("box.m4a");
            Files.write(recording.toPath(), "audio".getBytes());
            DB.getInstance(app).uploadJobDao().insert(new UploadJob(id, recording(recording, 1)));

            run(PeriodicUploadWorker.class);
            assertEquals("audio", new String(Files.readAllBytes(new File(folder, "box.m4a").toPath())));

            DB.getInstance(app).deleteJobDao().insert(new DeleteQueueItem("box.m4a"));
            run(PeriodicDeleteWorker.class);
            assertEquals(0, folder.list().length);
        } finally {
            box.stop();
        }
    }

    @Test
    public void theUploadWorkerMailsARecordingAndPutsItOnAWebDavServer() throws Exception {
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        try {
            smtp.setUser("me@example.com", "me", "secret");
            CustomSMTP server = new CustomSMTP();
            server.setSmtpServer("127.0.0.1");
            server.setSmtpPort(String.valueOf(smtp.getSmtp().getPort()));
            EMAILConfig mail = new EMAILConfig();
            mail.setUsername("me");
            mail.setPassword("secret");
            mail.setFrom("me@example.com");
            mail.setTo("you@example.com");
            mail.setSmtpConfigId(SMTPConfig.ID.CUSTOM);
            mail.setCustomSmtpConfig(server);
            long mailId = DB.getInstance(app).cloudServiceDao().insert(new CloudService(mail.getServiceProvider(), mail));
            WebDAVConfig dav = new WebDAVConfig();
            dav.setServerUrl(hook.url("/dav").toString());
            dav.setUsername("me");
            dav.setPassword("secret");
            long davId = DB.getInstance(app).cloudServiceDao().insert(new CloudService(dav.getServiceProvider(), dav));
            hook.enqueue(new MockResponse().setResponseCode(201));
            hook.enqueue(new MockResponse().setResponseCode(201));
            File recording = tmp.newFile("mailed.m4a");
            Files.write(recording.toPath(), "audio".getBytes());
            DB.getInstance(app).uploadJobDao().insert(new UploadJob(mailId, recording(recording, 1)));
            DB.getInstance(app).uploadJobDao().insert(new UploadJob(davId, recording(recording, 1)));

            run(PeriodicUploadWorker.class);

            assertEquals(1, smtp.getReceivedMessages().length);
            assertEquals("you@example.com", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
            assertEquals("me@example.com", smtp.getReceivedMessages()[0].getFrom()[0].toString());
            assertEquals("mailed.m4a", smtp.getReceivedMessages()[0].getSubject());
            assertTrue(com.icegreen.greenmail.util.GreenMailUtil.getWholeMessage(smtp.getReceivedMessages()[0]).contains("mailed.m4a"));
            assertEquals("MKCOL /dav/ASRRecordings", hook.takeRequest().getRequestLine().replace(" HTTP/1.1", ""));
            RecordedRequest put = hook.takeRequest();
            assertEquals("PUT /dav/ASRRecordings/mailed.m4a", put.getRequestLine().replace(" HTTP/1.1", ""));
            assertEquals("audio", put.getBody().readUtf8());
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void theUploadWorkerSendsARecordingToTheDrivesOfTheLinkedAccounts() throws Exception {
        File stored = tmp.newFolder("drives");
        CloudDrivesServer drives = new CloudDrivesServer(stored);
        try {
            Account account = new Account("me@gmail.com", "com.google");
            shadowOf(AccountManager.get(app)).addAccount(account);
            AccountManager.get(app).setAuthToken(account, "oauth2:https://www.googleapis.com/auth/drive.file", "drive-token");
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("DROPBOX_ACCESS_TOKEN", "dropbox-token").putString("DROPBOX_API_URL", drives.url())
                    .putString("GOOGLE_DRIVE_ACCOUNTNAME", "me@gmail.com").putString("GOOGLE_DRIVE_API_URL", drives.url())
                    .putString("ONE_DRIVE_ACCESS_TOKEN", "onedrive-token").putString("ONE_DRIVE_API_URL", drives.url()).commit();
            DropBoxConfig dropbox = new DropBoxConfig();
            dropbox.setRemotePath("InDropbox");
            GoogleDriveConfig drive = new GoogleDriveConfig();
            drive.setRemotePath("InDrive");
            OneDriveConfig oneDrive = new OneDriveConfig();
            oneDrive.setRemotePath("InOneDrive");
            File recording = tmp.newFile("drives.m4a");
            Files.write(recording.toPath(), "audio".getBytes());
            for (ServiceConfig config : new ServiceConfig[]{dropbox, drive, oneDrive}) {
                long id = DB.getInstance(app).cloudServiceDao().insert(new CloudService(config.getServiceProvider(), config));
                DB.getInstance(app).uploadJobDao().insert(new UploadJob(id, recording(recording, 1)));
            }

            run(PeriodicUploadWorker.class);

            for (String folder : new String[]{"InDropbox", "InDrive", "InOneDrive"}) {
                assertEquals(folder, "audio", new String(Files.readAllBytes(new File(stored, folder + "/drives.m4a").toPath())));
            }
        } finally {
            drives.close();
        }
    }

    @Test
    public void uploadNowSendsTheOneJobAskedFor() throws Exception {
        long ftpId = addFtp(false);
        long[] jobs = new long[2];
        for (int i = 0; i < 2; i++) {
            File recording = tmp.newFile("now" + i + ".m4a");
            jobs[i] = DB.getInstance(app).uploadJobDao().insert(new UploadJob(ftpId, recording(recording, i + 1)));
        }

        WorkInfo info = run(ManualOneTimeUploadWorker.class, new Data.Builder().putLong("MANUAL_ONE_TIME_UPLOAD_JOB_ID_KEY", jobs[1]).build());

        assertTrue(info.getOutputData().getBoolean("MANUAL_ONE_TIME_UPLOAD_RESULT_KEY", false));
        assertTrue(new File(home, "ASRRecordings/now1.m4a").exists());
        assertFalse(new File(home, "ASRRecordings/now0.m4a").exists());
        assertEquals(UploadJobState.PENDING, DB.getInstance(app).uploadJobDao().getById(jobs[0]).getState());
    }

    @Test
    public void theManualDeleteWorkerRemovesTheRemovedFiles() throws Exception {
        addFtp(true);
        File remote = new File(home, "ASRRecordings/removed.m4a");
        assertTrue(remote.getParentFile().mkdirs());
        Files.write(remote.toPath(), "audio".getBytes());
        DB.getInstance(app).deleteJobDao().insert(new DeleteQueueItem("removed.m4a"));

        run(ManualOneTimeDeleteWorker.class);

        assertFalse(remote.exists());
        assertTrue(DB.getInstance(app).deleteJobDao().getAll().isEmpty());
    }

    static SshServer sftpServer(File root, int port) throws IOException {
        SshServer sftp = SshServer.setUpDefaultServer();
        sftp.setHost("127.0.0.1");
        sftp.setPort(port);
        sftp.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sftp.setPasswordAuthenticator((user, password, session) -> "rec".equals(user) && "secret".equals(password));
        sftp.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sftp.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        sftp.start();
        return sftp;
    }

    @Test
    public void anSftpServerTakesAnUploadAndDeletesIt() throws Exception {
        File root = tmp.newFolder("sftp");
        SshServer sftp = sftpServer(root, 0);
        try {
            SFTPConfig config = new SFTPConfig();
            config.setServerUrl("127.0.0.1");
            config.setServerPort(sftp.getPort());
            config.setUsername("rec");
            config.setPassword("secret");
            CloudService service = new CloudService(config.getServiceProvider(), config);
            service.setCloudDeleteEnabled(true);
            long id = DB.getInstance(app).cloudServiceDao().insert(service);
            File recording = tmp.newFile("secure.m4a");
            Files.write(recording.toPath(), "audio".getBytes());
            DB.getInstance(app).uploadJobDao().insert(new UploadJob(id, recording(recording, 1)));

            run(PeriodicUploadWorker.class);
            assertEquals("audio", new String(Files.readAllBytes(new File(root, "secure.m4a").toPath())));

            DB.getInstance(app).deleteJobDao().insert(new DeleteQueueItem("secure.m4a"));
            run(PeriodicDeleteWorker.class);
            assertFalse(new File(root, "secure.m4a").exists());

            // Another server on that address, with another key, is refused the next recording.
            sftp.stop();
            sftp = sftpServer(root, config.getServerPort());
            DB.getInstance(app).uploadJobDao().insert(new UploadJob(id, recording(recording, 2)));
            run(PeriodicUploadWorker.class);
            assertFalse(new File(root, "secure.m4a").exists());
        } finally {
            sftp.stop();
        }
    }
}
