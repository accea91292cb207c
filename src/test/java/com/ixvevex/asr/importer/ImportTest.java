package com.ixvevex.asr.importer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.R;
import com.ixvevex.asr.activity.NewRecordingsActivity;
import com.ixvevex.asr.room.AppDatabase;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;
import com.ixvevex.asr.service.FileImporterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Audio handed to the app: shared from another app (FileImporterService) or given to the import worker. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    /** Another app's files, shared as content Uris with their name and size. */
    public static class OtherAppFiles extends ContentProvider {
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            File file = new File(dir, uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Context context = App.getContext();
    private File folder;
    private File otherApp;

    @Before
    public void setUp() {
        folder = new File(context.getFilesDir(), "Recordings");
        folder.mkdirs();
        App.getAppSettings().saveSettingString(AppSettings.RECORDING_FOLDER, folder.getAbsolutePath());
        ShadowStatFs.registerStats(folder, 100_000, 100_000, 100_000);
        otherApp = new File(context.getCacheDir(), "other-app");
        otherApp.mkdirs();
        OtherAppFiles.dir = otherApp;
        Robolectric.setupContentProvider(OtherAppFiles.class, "com.example.files");
    }

    @After
    public void tearDown() {
        AppDatabase.getInstance(context).clearAllTables();
    }

    private File sourceFile(String name, int size) throws IOException {
        File file = new File(otherApp, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    private static Uri shared(String name) {
        return Uri.parse("content://com.example.files/" + name);
    }

    /** The media framework's answer for a recording's length, as a device would read it from the file. */
    private void lengthOf(String name, long millis) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, Uri.fromFile(new File(folder, name))),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
    }

    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Shares the files to the app as another app does, and runs the import the list starts. */
    private ServiceController<FileImporterService> share(Uri... uris) {
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
        NewRecordingsActivity list = Robolectric.buildActivity(NewRecordingsActivity.class, send).setup().get();
        Intent started = shadowOf(list.getApplication()).getNextStartedService();
        assertEquals(FileImporterService.class.getName(), started.getComponent().getClassName());
        ShadowToast.reset();
        ServiceController<FileImporterService> service = Robolectric.buildService(FileImporterService.class, started).create().startCommand(0, 1);
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return service;
    }

    @Test
    public void sharedWavAndMp3LandInTheFolderAndTheListWithTheirLength() throws IOException {
        sourceFile("talk.wav", 4000);
        sourceFile("song.mp3", 3000);
        lengthOf("talk.wav", 65_000);
        lengthOf("song.mp3", 3_000);
        ServiceController<FileImporterService> service = share(shared("talk.wav"), shared("song.mp3"));

        assertEquals(context.getString(R.string.import_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(4000, new File(folder, "talk.wav").length());
        assertEquals(3000, new File(folder, "song.mp3").length());
        assertEquals(65_000, RecordingRepository.getInstance().findByName("talk.wav").getDuration());
        Notification progress = service.get().notification;
        assertEquals(NewRecordingsActivity.class.getName(),
                shadowOf(progress.contentIntent).getSavedIntent().getComponent().getClassName());

        NewRecordingsActivity list = Robolectric.buildActivity(NewRecordingsActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recordingsRecycler);
        await(() -> rows.getChildCount() == 2);
        String[] shown = new String[2];
        for (int i = 0; i < 2; i++) {
            shown[i] = ((TextView) rows.getChildAt(i).findViewById(R.id.recording_name)).getText() + " "
                    + ((TextView) rows.getChildAt(i).findViewById(R.id.recording_duration)).getText();
        }
        Arrays.sort(shown);
        assertArrayEquals(new String[]{"song.mp3 00:03", "talk.wav 01:05"}, shown);
    }

    @Test
    public void aFileThatIsNotAudioOrCannotBeReadIsSkipped() throws IOException {
        sourceFile("notes.txt", 100);
        share(shared("notes.txt"), shared("gone.wav"));

        assertEquals(0, folder.list().length);
        assertEquals(0, RecordingRepository.getInstance().getAll().size());
    }

    @Test
    public void theImportWorkerImportsTwoFilesOnceEach() throws Exception {
        Work.init(context);
        sourceFile("a.wav", 1000);
        sourceFile("b.mp3", 2000);
        Data input = new Data.Builder().putString("uriKey", Uri.fromFile(otherApp).toString())
                .putBoolean("isTreeUriKey", false).putBoolean("isFolderKey", true)
                .putBoolean("copySourceToRecordingFolderKey", true).putBoolean("deleteAfterImport", false).build();

        assertEquals(WorkInfo.State.SUCCEEDED, Work.run(context, new OneTimeWorkRequest.Builder(ImportForegroundWorker.class).setInputData(input).build()));
        assertEquals(1000, new File(folder, "a.wav").length());
        assertEquals(2000, new File(folder, "b.mp3").length());
        assertEquals(2, RecordingRepository.getInstance().getAll().size());

        assertEquals(WorkInfo.State.SUCCEEDED, Work.run(context, new OneTimeWorkRequest.Builder(ImportForegroundWorker.class).setInputData(input).build()));
        assertEquals(2, RecordingRepository.getInstance().getAll().size());
        assertTrue(new File(otherApp, "a.wav").exists());
    }

    @Test
    public void anImportInPlaceRunTwiceListsTheFileOnceAndKeepsIt() throws Exception {
        Work.init(context);
        File talk = sourceFile("talk.wav", 1000);
        Data input = new Data.Builder().putString("uriKey", Uri.fromFile(talk).toString())
                .putBoolean("isTreeUriKey", false).putBoolean("isFolderKey", false)
                .putBoolean("copySourceToRecordingFolderKey", false).putBoolean("deleteAfterImport", true).build();
        for (int run = 0; run < 2; run++) {
            assertEquals(WorkInfo.State.SUCCEEDED, Work.run(context, new OneTimeWorkRequest.Builder(ImportForegroundWorker.class).setInputData(input).build()));
        }
        assertEquals(1, RecordingRepository.getInstance().getAll().size());
        assertEquals(talk.getAbsolutePath(), RecordingRepository.getInstance().findByName("talk.wav").file);
        assertTrue(talk.exists());
    }
}
