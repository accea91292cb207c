package com.ixvevex.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DriveId;
import com.ixvevex.asr.PaidVersion;
import com.ixvevex.asr.R;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;
import com.ixvevex.cloud.replacement.CloudDrivesServer;
import com.ixvevex.cloud.settings.DropboxFragment;
import com.ixvevex.cloud.settings.GoogleDriveFragment;
import com.ixvevex.cloud.settings.NewCloudSettingsActivity;
import com.ixvevex.cloud.settings.OneDriveFragment;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Dropbox, Google Drive and OneDrive as a user meets them, against the replacement of their servers on this machine. */
@RunWith(RobolectricTestRunner.class)
public class CloudDrivesTest {
    static final CloudServiceType[] DRIVES = {CloudServiceType.DROPBOX, CloudServiceType.GOOGLEDRIVE, CloudServiceType.ONEDRIVE};
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    CloudUploadTest user = new CloudUploadTest();
    CloudDrivesServer drives;
    File stored;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        user.app = app;
        user.tmp = tmp;
        user.setNetwork(ConnectivityManager.TYPE_WIFI);
        stored = tmp.newFolder("drives");
        drives = new CloudDrivesServer(stored);
        // What each sign-in leaves in the settings (Drive's account with its token on the device), the servers pointed here.
        Account account = new Account("me@gmail.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, "oauth2:https://www.googleapis.com/auth/drive.file", "drive-token");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("DROPBOX_LINK", true).putString("DROPBOX_ACCESS_TOKEN", "dropbox-token").putString("DROPBOX_API_URL", drives.url())
                .putString("DROPBOX_CLOUD_FOLDER", "/Box/")
                .putBoolean("GOOGLE_DRIVE_LINK", true).putString("GOOGLE_DRIVE_ACCOUNTNAME", "me@gmail.com").putString("GOOGLE_DRIVE_API_URL", drives.url())
                .putString("GOOGLE_DRIVE_CLOUD_FOLDER", "Drive/Talks")
                .putBoolean("ONE_DRIVE_LINK_NEW", true).putString("ONE_DRIVE_ACCESS_TOKEN", "onedrive-token").putString("ONE_DRIVE_API_URL", drives.url()).commit();
    }

    @After
    public void tearDown() {
        PaidVersion.set(false);
        drives.close();
    }

    /** Runs the upload jobs the app has handed to its upload services, as the system would; returns how many. */
    @SuppressWarnings("unchecked")
    int runStartedServices() throws Exception {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // Play services' own, after a sign-in
            }
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (CloudIntentService.class.isAssignableFrom(service)) {
                Robolectric.buildService((Class<CloudIntentService>) service, intent).create().get().onHandleIntent(intent);
                count++;
            } else if (CloudService.class.isAssignableFrom(service)) {
                Robolectric.buildService((Class<CloudService>) service, intent).create().startCommand(0, 1);
                count++;
            }
        }
        return count;
    }

    <T> T screen(Class<T> fragment) {
        Intent open = new Intent(app, NewCloudSettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        return fragment.cast(Robolectric.buildActivity(NewCloudSettingsActivity.class, open).setup().get().currentFragment);
    }

    static boolean all(RecordingFile recording, EmailResult.ResultCode code) {
        RecordingFile now = RecordingRepository.getInstance().getRecording(recording.getId());
        for (CloudServiceType drive : DRIVES) {
            if (now.getCloudStatus(drive) != code.getValue()) {
                return false;
            }
        }
        return true;
    }

    /** The folder holds the recordings, byte for byte, under their names (made unique by the upload time where unique). */
    static void assertArrived(File folder, boolean unique, RecordingFile... recordings) throws Exception {
        File[] files = folder.listFiles();
        assertEquals(recordings.length, files.length);
        for (RecordingFile recording : recordings) {
            String name = recording.getName();
            String start = unique ? name.substring(0, name.lastIndexOf('.')) + "_" : name;
            boolean found = false;
            for (File file : files) {
                if (file.getName().startsWith(start) && file.getName().endsWith(name.substring(name.lastIndexOf('.')))) {
                    assertArrayEquals(Files.readAllBytes(recording.getFile().toPath()), Files.readAllBytes(file.toPath()));
                    found = true;
                }
            }
            assertTrue(name, found);
        }
    }

    @Test
    public void eachLinkedDriveGetsTheSavedRecordingsUntilItIsUnlinked() throws Exception {
        RecordingFile first = user.saveRecording();
        runStartedServices();
        Thread.sleep(1000); // recordings are named by the second
        RecordingFile second = user.saveRecording();
        runStartedServices();
        CloudUploadTest.await(() -> all(first, EmailResult.ResultCode.SUCCESS) && all(second, EmailResult.ResultCode.SUCCESS));
        assertArrived(new File(stored, "Box"), true, first, second);
        assertArrived(new File(stored, "Drive/Talks"), true, first, second);
        assertArrived(new File(stored, "ASRRecordings"), false, first, second);

        screen(DropboxFragment.class).linkSwitch.setChecked(false);
        screen(GoogleDriveFragment.class).linkPreference.setChecked(false);
        screen(OneDriveFragment.class).linkPreference.setChecked(false);
        user.saveRecording();
        assertEquals(0, runStartedServices());
    }

    /** "Upload all recordings again" makes Drive's folder anew and sends it each recording again. */
    @Test
    public void uploadingAllAgainSendsDriveEachRecordingAnew() throws Exception {
        RecordingFile first = user.saveRecording();
        Thread.sleep(1000); // recordings are named by the second
        RecordingFile second = user.saveRecording();
        runStartedServices();
        CloudUploadTest.await(() -> all(first, EmailResult.ResultCode.SUCCESS) && all(second, EmailResult.ResultCode.SUCCESS));
        GoogleDriveFragment drive = screen(GoogleDriveFragment.class);
        drive.reSyncPreference.getOnPreferenceClickListener().onPreferenceClick(drive.reSyncPreference);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CloudUploadTest.await(() -> shadowOf(app).peekNextStartedService() != null);
        runStartedServices();
        File talks = new File(stored, "Drive/Talks");
        CloudUploadTest.await(() -> new File(talks, first.getName()).exists() && new File(talks, second.getName()).exists());
        assertArrived(talks, false, first, second);
    }

    /**
     * Drive's root folder entry, while unlinked, signs in, links Drive and opens the picker; the picked folder's title is looked up on Drive and the
     * uploads go under it. A title that comes back after the screen was left shows on the next visit.
     */
    @Test
    @Config(shadows = CloudRulesTest.PlayServicesPresent.class)
    public void thePickedDriveFolderShowsItsTitleAndTakesTheUploads() throws Exception {
        PaidVersion.set(true);
        new File(stored, "Work").mkdir();
        new File(stored, "Calls").mkdir();
        String calls = UploadTask.findFolder(UploadTask.drive(app, "drive-token"), "root", "Calls");
        String work = UploadTask.findFolder(UploadTask.drive(app, "drive-token"), "root", "Work");
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("GOOGLE_DRIVE_ACCOUNTNAME").putBoolean("GOOGLE_DRIVE_LINK", false).commit();
        Intent open = new Intent(app, NewCloudSettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, GoogleDriveFragment.class.getName());
        ActivityController<NewCloudSettingsActivity> screen = Robolectric.buildActivity(NewCloudSettingsActivity.class, open).setup();
        GoogleDriveFragment drive = (GoogleDriveFragment) screen.get().currentFragment;
        drive.rootFolderPreference.getOnPreferenceClickListener().onPreferenceClick(drive.rootFolderPreference);
        Intent signIn = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        shadowOf(screen.get()).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
                .putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(new Account("me@gmail.com", "com.google"))));
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("response_drive_id", new DriveId(calls)));
        CloudUploadTest.await(() -> "Calls".equals(String.valueOf(drive.rootFolderPreference.getTitle())));
        assertEquals("Calls", PreferenceManager.getDefaultSharedPreferences(app).getString("GOOGLE_DRIVE_ROOT_FOLDER_TITLE", null));

        RecordingFile recording = user.saveRecording();
        runStartedServices();
        CloudUploadTest.await(() -> all(recording, EmailResult.ResultCode.SUCCESS));
        assertArrived(new File(stored, "Calls/Drive/Talks"), true, recording);

        drive.rootFolderPreference.getOnPreferenceClickListener().onPreferenceClick(drive.rootFolderPreference);
        picker = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        shadowOf(screen.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("response_drive_id", new DriveId(work)));
        screen.pause().stop().destroy();
        CloudUploadTest.await(() -> "Work".equals(PreferenceManager.getDefaultSharedPreferences(app).getString("GOOGLE_DRIVE_ROOT_FOLDER_TITLE", null)));
        assertEquals("Work", String.valueOf(screen(GoogleDriveFragment.class).rootFolderPreference.getTitle()));
    }

    /** OneDrive's one-file upload shows the recording it sends, and a refused one ends the service, as its queue does. */
    @Test
    public void oneDrivesOneFileUploadShowsTheRecordingAndEndsWhenRefused() throws Exception {
        drives.refusing = true;
        RecordingFile recording = user.saveRecording();
        Intent upload;
        do {
            upload = shadowOf(app).getNextStartedService();
        } while (!upload.getComponent().getClassName().equals(OneDriveIntentService.class.getName()));
        OneDriveIntentService service = Robolectric.buildService(OneDriveIntentService.class, upload).create().get();
        service.onHandleIntent(upload);

        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(707);
        assertEquals(recording.getName(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aRefusedUploadStaysPendingWithAnErrorUntilUploadedFromThePendingScreen() throws Exception {
        drives.refusing = true;
        RecordingFile recording = user.saveRecording();
        runStartedServices();
        CloudUploadTest.await(() -> all(recording, EmailResult.ResultCode.FAIL));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int id : new int[]{4997, 4998, 4999}) {
            assertNotNull(shadowOf(notifications).getNotification(id));
        }

        drives.refusing = false;
        for (CloudServiceType drive : DRIVES) {
            CloudPendingUploadsActivity pending = Robolectric.buildActivity(CloudPendingUploadsActivity.class, CloudPendingUploadsActivity.createIntent(app, drive)).setup().get();
            CloudUploadTest.await(() -> pending.adapter != null);
            assertEquals(1, pending.adapter.getCount());
            shadowOf(pending.listView).performItemClick(0);
            pending.actionMode.getMenu().performIdentifierAction(R.id.pending_cloud_upload_manual, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            CloudUploadTest.await(() -> shadowOf(app).peekNextStartedService() != null);
            runStartedServices();
        }
        CloudUploadTest.await(() -> all(recording, EmailResult.ResultCode.SUCCESS));
        assertArrived(new File(stored, "Box"), true, recording);
        assertArrived(new File(stored, "Drive/Talks"), true, recording);
        assertArrived(new File(stored, "ASRRecordings"), false, recording);
    }
}
