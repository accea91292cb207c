package com.ixvevex.asr.preferences.current;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppHelper;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.AppSettings.SettingKey;
import com.ixvevex.asr.R;
import com.ixvevex.asr.activity.FileBrowserActivity;
import com.ixvevex.asr.activity.MainActivity;
import com.ixvevex.asr.activity.PreferenceActivity;
import com.ixvevex.asr.commons.NumberPickerPreferenceCompat;
import com.ixvevex.asr.commons.NumberPickerPreferenceDialog;
import com.ixvevex.asr.commons.activity.UpgradeActivity;
import com.ixvevex.asr.folderwatcher.ImportRepository;
import com.ixvevex.asr.folderwatcher.WatcherDatabase;
import com.ixvevex.asr.folderwatcher.WatcherWorker;
import com.ixvevex.asr.folderwatcher.ui.WatcherSettingsActivity;
import com.ixvevex.asr.importer.ImportTest;
import com.ixvevex.asr.importer.Work;
import com.ixvevex.asr.model.RecordingSession;
import com.ixvevex.asr.room.AppDatabase;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.service.QuickRecordNotificationService;
import com.ixvevex.asr.service.RecorderService;
import com.ixvevex.asr.tasks.ImportRecordingsTask;
import com.ixvevex.audio.recorderprofile.room.ProfileDatabase;
import com.ixvevex.asr.room.repository.RecordingRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The settings screens as MainActivity opens them: the root list, then the screen an entry opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ActivityController<PreferenceActivity> screen;
    private PreferenceActivity activity;

    @After
    public void closeTheDatabase() {
        AppDatabase.getInstance(App.getContext()).close();
        AppDatabase.instance = null;
        ProfileDatabase.getInstance(App.getContext()).close();
        ProfileDatabase.instance = null;
        // the watched folders added here go with this test's database
        if (WatcherDatabase.instance != null) {
            WatcherDatabase.instance.close();
            WatcherDatabase.instance = null;
        }
        ReflectionHelpers.setStaticField(ImportRepository.class, "instance", null);
    }

    /** Opens settings from the main screen and taps the root entry with this key; returns the screen it opens. */
    private PreferenceFragmentCompat open(String key) {
        ShadowSettings.setCanDrawOverlays(true);
        AppSettings.getInstance().putBoolean(SettingKey.IS_INTRO_COMPLETED, true);
        RecorderService recorder = Robolectric.buildService(RecorderService.class).create().get();
        shadowOf((App) App.getContext()).setComponentNameAndServiceForBindService(
                new ComponentName(App.getContext(), RecorderService.class), recorder.onBind(new Intent()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settingsButton).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(PreferenceActivity.class.getName(), settings.getComponent().getClassName());
        screen = Robolectric.buildActivity(PreferenceActivity.class, settings).setup();
        activity = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
        current().findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return current();
    }

    private PreferenceFragmentCompat current() {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return (PreferenceFragmentCompat) fragment;
    }

    @Test
    public void theChosenFormatIsTheOneTheNextRecordingUses() {
        ListPreference format = open("RECORDING").findPreference("RECORDING_FORMAT");
        format.setValue("MP3");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("MP3", format.getSummary().toString());
        assertTrue(new RecordingSession().getFile().getName().endsWith(".mp3"));
    }

    @Test
    public void autoSplitAboveAutoStopIsRefused() {
        PreferenceFragmentCompat recording = open("RECORDING");
        NumberPickerPreferenceCompat autoStop = recording.findPreference("AUTO_STOP_RECORDING_NEW");
        NumberPickerPreferenceCompat autoSplit = recording.findPreference("AUTO_SPLIT_RECORDING_MINUTES");
        autoStop.setValue(30);
        // as the user sets it: tap the entry, pick 45 in its dialog, OK
        autoSplit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NumberPickerPreferenceDialog dialog = (NumberPickerPreferenceDialog) activity.getSupportFragmentManager().findFragmentByTag("NUMBER_PICKER_DIALOG");
        ((NumberPicker) dialog.getDialog().findViewById(R.id.number_picker)).setValue(45);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, AppSettings.getInstance().getInt(SettingKey.AUTO_SPLIT_RECORDING_MINUTES, -1));
        assertEquals(activity.getString(R.string.auto_split_must_be_smaller), ShadowToast.getTextOfLatestToast());
        autoSplit.setValue(20);
        assertEquals(20, AppSettings.getInstance().getInt(SettingKey.AUTO_SPLIT_RECORDING_MINUTES, -1));
        // the same rule from the other side: a stop at or below the split is reset
        autoStop.setValue(20);
        assertEquals(0, AppSettings.getInstance().getInt(SettingKey.AUTO_STOP_RECORDING_NEW, -1));
        assertEquals(activity.getString(R.string.auto_stop_rec_must_be_larger), ShadowToast.getTextOfLatestToast());
        // no auto stop at all allows any split
        autoSplit.setValue(90);
        assertEquals(90, AppSettings.getInstance().getInt(SettingKey.AUTO_SPLIT_RECORDING_MINUTES, -1));
    }

    @Test
    public void switchingTheLanguageRestartsTheScreenInIt() {
        ListPreference locale = open("LANGUAGE").findPreference("SELECTED_LOCALE");
        locale.setValue("de");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreferenceActivity.class.getName(), restart.getComponent().getClassName());
        PreferenceActivity restarted = Robolectric.buildActivity(PreferenceActivity.class, restart).setup().get();
        assertEquals("Einstellungen", restarted.getTitle().toString());
    }

    @Test
    public void paidOnlyEntriesOpenTheUpgradeScreenForAFreeUser() {
        SwitchPreference askName = open("RECORDING").findPreference("ASK_FOR_FILE_NAME_ON_STOP");
        askName.performClick();
        assertFalse(askName.isChecked());
        assertFalse(AppSettings.getInstance().getBoolean(SettingKey.ASK_FOR_FILE_NAME_ON_STOP, true));
        assertEquals(UpgradeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // the buy entry of the root list
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        current().findPreference("BUY_BUTTON").performClick();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void promoNotificationsFailWithoutPlayServicesAndNeedTheInternet() {
        SwitchPreference promo = open("PRIVACY").findPreference("PROMO_NOTIFICATION");
        promo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // no Play services here: Firebase's subscription fails and the switch goes back
        assertFalse(promo.isChecked());
        assertFalse(AppSettings.getInstance().getBoolean(SettingKey.PROMO_NOTIFICATION, false));
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        promo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(promo.isChecked());
        assertEquals(activity.getString(R.string.internet_conn_required), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePromoReplyArrivingWhileTheAppIsAwayClosesTheWaitDialog() {
        open("PRIVACY").findPreference("PROMO_NOTIFICATION").performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // home before the reply is delivered, then back
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        screen.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(((SwitchPreference) current().findPreference("PROMO_NOTIFICATION")).isChecked());
    }

    @Test
    public void aNewFolderTakesTheRecordingsAlong() throws Exception {
        File oldFolder = AppHelper.getRecordingDirectory();
        File file = new File(oldFolder, "moved.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        RecordingRepository.getInstance().insert(new RecordingFile.Builder(App.getContext(), file).build());
        open("RECORDING").findPreference("RECORDING_FOLDER").performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileBrowserActivity.class.getName(), picker.getComponent().getClassName());
        File newFolder = new File(oldFolder.getParentFile(), "NewRecordings");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("directoryPathRet", newFolder.getPath()));
        File moved = new File(newFolder, "moved.wav");
        for (int i = 0; i < 200 && AppSettings.getInstance().getBoolean(SettingKey.CURRENTLY_MOVING_RECORDINGS, true); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(newFolder.getPath(), AppSettings.getInstance().getString(SettingKey.RECORDING_FOLDER, null));
        assertTrue(moved.exists());
        assertFalse(file.exists());
        assertEquals(moved.getPath(), RecordingRepository.getInstance().findByName("moved.wav").file);
    }

    @Test
    public void leavingWhileTheNewFolderIsScannedStillReportsTheScan() throws Exception {
        open("RECORDING").findPreference("RECORDING_FOLDER").performClick();
        File newFolder = new File(AppHelper.getRecordingDirectory().getParentFile(), "Scanned");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("directoryPathRet", newFolder.getPath()));
        // the scan that follows the move waits until the user has left
        CountDownLatch left = new CountDownLatch(1);
        ReflectionHelpers.<ExecutorService>getStaticField(ImportRecordingsTask.class, "executor").execute(() -> {
            try {
                left.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        for (int i = 0; i < 200 && AppSettings.getInstance().getBoolean(SettingKey.CURRENTLY_MOVING_RECORDINGS, true); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // back to the settings list while the new folder is scanned
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        left.countDown();
        String done = activity.getString(R.string.updating_recording_db_done);
        for (int i = 0; i < 200 && !done.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(done, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFolderAddedToTheWatcherSchedulesItsWork() throws Exception {
        open("FOLDER_WATCHER");
        Intent watcher = shadowOf(activity).getNextStartedActivity();
        assertEquals(WatcherSettingsActivity.class.getName(), watcher.getComponent().getClassName());
        WatcherSettingsActivity screen = Robolectric.buildActivity(WatcherSettingsActivity.class, watcher).setup().get();
        assertEquals("Watched import folders", screen.getTitle().toString());
        screen.findViewById(R.id.addImportEntity).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMusic")));
        for (int i = 0; i < 200 && screen.itemsRecyclerView.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, screen.adapter.getItemCount());
        assertEquals(1, WorkManager.getInstance(screen).getWorkInfosForUniqueWork(WatcherWorker.workName).get().size());
    }

    /** Another app's folders as the system's document picker hands them out: documents are paths below dir. */
    public static class Documents extends ImportTest.OtherAppFiles {
        static File dir;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            File file = new File(dir, DocumentsContract.getDocumentId(uri));
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File each : uri.getPath().endsWith("/children") ? file.listFiles() : new File[]{file}) {
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, dir.toPath().relativize(each.toPath()).toString())
                        .add(Document.COLUMN_DISPLAY_NAME, each.getName()).add(Document.COLUMN_SIZE, each.length())
                        .add(Document.COLUMN_MIME_TYPE, each.isDirectory() ? Document.MIME_TYPE_DIR : "audio/mp4");
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Test
    public void theWatcherImportsAWatchedFolderAndSaysHowManyRecordingsCameFromIt() throws Exception {
        Documents.dir = App.getContext().getCacheDir();
        File calls = new File(Documents.dir, "Calls");
        calls.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(calls, "call.m4a"))) {
            out.write(new byte[1000]);
        }
        Robolectric.setupContentProvider(Documents.class, "com.example.documents");
        ShadowStatFs.registerStats(AppHelper.getRecordingDirectory(), 100_000, 100_000, 100_000);
        open("FOLDER_WATCHER");
        WatcherSettingsActivity screen = Robolectric.buildActivity(WatcherSettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.addImportEntity).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .setData(DocumentsContract.buildTreeDocumentUri("com.example.documents", "Calls")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        for (int i = 0; i < 200 && screen.adapter.getItemCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the hourly run
        Work.init(App.getContext(), Executors.newSingleThreadExecutor());
        Work.run(App.getContext(), new OneTimeWorkRequest.Builder(WatcherWorker.class).build());
        NotificationManager notifications = App.getContext().getSystemService(NotificationManager.class);
        assertEquals(1000, new File(AppHelper.getRecordingDirectory(), "call.m4a").length());
        assertEquals("1 recording imported from Calls", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void generalSwitchesTakeEffect() {
        PreferenceFragmentCompat general = open("GENERAL");
        shadowOf(activity.getApplication()).clearStartedServices();
        ((SwitchPreference) general.findPreference("QUICK_RECOD_FROM_NOTIFICATION")).performClick();
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(QuickRecordNotificationService.class.getName(), service.getComponent().getClassName());
        ((SwitchPreference) general.findPreference("DARK_THEME")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        PreferenceActivity restarted = Robolectric.buildActivity(PreferenceActivity.class, restart).setup().get();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, restarted.getDelegate().getLocalNightMode());
    }
}
