package com.ixvevex.asr.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.R;
import com.ixvevex.asr.room.AppDatabase;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;
import com.ixvevex.asr.room.repository.RecordingTagRepository;
import com.ixvevex.asr.room.repository.TagRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The recordings list as a user meets it: three recordings in the database and the folder.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingListTest {

    private File folder;
    private NewRecordingsActivity activity;

    @Before
    public void setUp() throws IOException {
        folder = new File(App.getContext().getFilesDir(), "Recordings");
        folder.mkdirs();
        App.getAppSettings().saveSettingString(AppSettings.RECORDING_FOLDER, folder.getAbsolutePath());
        // Newest first is not name order: b is newest, then c, then a.
        addRecording("a.wav", 300, 1_000L);
        addRecording("b.wav", 100, 3_000L);
        addRecording("c.wav", 200, 2_000L);
    }

    @After
    public void tearDown() {
        AppDatabase.getInstance(App.getContext()).clearAllTables();
    }

    private void addRecording(String name, int size, long date) throws IOException {
        File file = new File(folder, name);
        // a WAV file of silence: its header, then zeros
        ByteBuffer wav = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(size - 8).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size - 44);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(wav.array());
        }
        file.setLastModified(date);
        RecordingRepository.getInstance().insert(new RecordingFile.Builder(App.getContext(), file).build());
    }

    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private RecyclerView openList(int count) {
        activity = Robolectric.buildActivity(NewRecordingsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recordingsRecycler);
        await(() -> list.getAdapter().getItemCount() == count && list.getChildCount() == count);
        return list;
    }

    private static String[] names(RecyclerView list) {
        String[] names = new String[list.getChildCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) list.getChildAt(i).findViewById(R.id.recording_name)).getText().toString();
        }
        return names;
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.recording_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Taps the recording and picks an entry of its options: 0 play, 1 rename and tags, 2 share, 3 delete. */
    private static void chooseOption(RecyclerView list, String name, int option) {
        row(list, name).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, option, option);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog rename(RecyclerView list, String name, String newName) {
        chooseOption(list, name, 1);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.recordingNameEditText)).setText(newName);
        clickPositive(edit);
        return edit;
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static RecordingFile row(String name) {
        return RecordingRepository.getInstance().findByName(name);
    }

    @Test
    public void theListShowsTheThreeRecordingsNewestFirst() {
        RecyclerView list = openList(3);
        assertArrayEquals(new String[]{"b.wav", "c.wav", "a.wav"}, names(list));
        assertEquals("All recordings", activity.getSupportActionBar().getTitle().toString());
        TextView info = activity.findViewById(R.id.sortInfo);
        assertTrue(info.getText().toString().startsWith("3 recordings"));
    }

    @Test
    public void sortByNameOrdersTheListAndIsKept() {
        RecyclerView list = openList(3);
        shadowOf(activity).clickMenuItem(R.id.menu_sort_by_name);
        await(() -> names(list)[0].equals("a.wav"));
        assertArrayEquals(new String[]{"a.wav", "b.wav", "c.wav"}, names(list));
        assertEquals("NAME_ASC", App.getAppSettings().getSettingString(AppSettings.SORT_RECORDINGS_BY, null));
    }

    @Test
    public void renameMovesTheFileAndTheRow() {
        RecyclerView list = openList(3);
        rename(list, "a.wav", "meeting");
        assertFalse(new File(folder, "a.wav").exists());
        File meeting = new File(folder, "meeting.wav");
        assertTrue(meeting.exists());
        assertEquals(meeting.getAbsolutePath(), row("meeting.wav").getFilePath());
        assertNull(row("a.wav"));
        await(() -> list.getChildCount() == 3 && names(list)[2].equals("meeting.wav"));
        // the new name is written into the file as its title, and the row takes the file's new size
        await(() -> meeting.length() > 300 && row("meeting.wav").getSize() == meeting.length());
    }

    @Test
    public void anEmptyNameKeepsTheOriginal() {
        RecyclerView list = openList(3);
        AlertDialog edit = rename(list, "a.wav", "  ");
        assertFalse(edit.isShowing());
        assertTrue(new File(folder, "a.wav").exists());
        assertEquals(new File(folder, "a.wav").getAbsolutePath(), row("a.wav").getFilePath());
    }

    @Test
    public void aNameInUseIsRefusedAndAskedAgain() {
        RecyclerView list = openList(3);
        AlertDialog edit = rename(list, "a.wav", "b");
        assertTrue(new File(folder, "a.wav").exists());
        assertEquals(300, new File(folder, "a.wav").length());
        assertEquals(100, new File(folder, "b.wav").length());
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != edit && again.isShowing());
    }

    @Test
    public void slashesAreDroppedFromANewName() {
        RecyclerView list = openList(3);
        rename(list, "a.wav", "../x/y");
        assertTrue(new File(folder, "..xy.wav").exists());
    }

    @Test
    public void aTagAddedInTheDrawerAndSetOnARecordingFiltersTheList() {
        RecyclerView list = openList(3);
        activity.findViewById(R.id.addTagButton).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText tagName = findEditText(add.getWindow().getDecorView());
        tagName.setText("Work");
        clickPositive(add);
        RecyclerView tags = activity.findViewById(R.id.tagsRecycler);
        await(() -> tags.getChildCount() == 2);

        // The chip tapped on, off and on again before Save links the tag once; on and off, not at all.
        tapChips(list, "c.wav", 3);
        tapChips(list, "a.wav", 2);

        tags.getChildAt(1).performClick();
        await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Work", activity.getSupportActionBar().getTitle().toString());
        await(() -> list.getChildCount() == 1);
        assertArrayEquals(new String[]{"c.wav"}, names(list));
        assertTrue(((TextView) activity.findViewById(R.id.sortInfo)).getText().toString().startsWith("1 recording,"));
    }

    /** Opens the recording's name and tags dialog, taps its one tag chip this many times (it moves between the lists), and saves. */
    private static void tapChips(RecyclerView list, String name, int taps) {
        chooseOption(list, name, 1);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView available = edit.findViewById(R.id.availableTagsRecycler);
        RecyclerView selected = edit.findViewById(R.id.selectedTagsRecycler);
        await(() -> available.getChildCount() == 1);
        for (int tap = 0; tap < taps; tap++) {
            RecyclerView from = tap % 2 == 0 ? available : selected;
            RecyclerView to = tap % 2 == 0 ? selected : available;
            from.getChildAt(0).performClick();
            await(() -> to.getChildCount() == 1 && from.getChildCount() == 0);
        }
        clickPositive(edit);
    }

    @Test
    public void aTagMovedBackAfterANameInUseIsUnlinked() {
        TagRepository.getInstance().insert("Work", "#FF0000");
        RecyclerView list = openList(3);
        chooseOption(list, "a.wav", 1);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView available = edit.findViewById(R.id.availableTagsRecycler);
        await(() -> available.getChildCount() == 1);
        available.getChildAt(0).performClick();
        ((EditText) edit.findViewById(R.id.recordingNameEditText)).setText("b");
        clickPositive(edit);

        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView selected = again.findViewById(R.id.selectedTagsRecycler);
        await(() -> selected.getChildCount() == 1);
        selected.getChildAt(0).performClick();
        clickPositive(again);
        assertTrue(RecordingTagRepository.getInstance().getTags(row("a.wav").getId()).isEmpty());
    }

    @Test
    public void deleteRemovesTheFileAndTheRow() {
        RecyclerView list = openList(3);
        chooseOption(list, "b.wav", 3);
        clickPositive((AlertDialog) ShadowDialog.getLatestDialog());
        assertFalse(new File(folder, "b.wav").exists());
        assertNull(row("b.wav"));
        await(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void deleteSeveralThroughTheSelection() {
        RecyclerView list = openList(3);
        row(list, "a.wav").performLongClick();
        row(list, "c.wav").performClick();
        activity.findViewById(R.id.cab_action_delete).performClick();
        clickPositive((AlertDialog) ShadowDialog.getLatestDialog());
        assertFalse(new File(folder, "a.wav").exists());
        assertFalse(new File(folder, "c.wav").exists());
        assertTrue(new File(folder, "b.wav").exists());
        await(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void playOpensThePlayerOnTheRecording() {
        RecyclerView list = openList(3);
        chooseOption(list, "a.wav", 0);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewMediaPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("FILE_IS_RECORDING_FILE", false));
        assertEquals(new File(folder, "a.wav").getAbsolutePath(), player.getStringExtra("FILE_PATH"));
    }

    @Test
    public void shareSendsTheRecordingsContentUri() {
        RecyclerView list = openList(3);
        chooseOption(list, "a.wav", 2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.ixvevex.asr.provider.AttachmentProvider/file/a.wav", uri.toString());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void backGoesToTheMainScreen() {
        openList(3);
        activity.onBackPressed();
        assertEquals("com.ixvevex.asr.activity.MainActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickReturnsAReadableUri() throws IOException {
        ActivityController<RecordingPickerActivity> controller = Robolectric.buildActivity(RecordingPickerActivity.class,
                new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*")).setup();
        RecordingPickerActivity picker = controller.get();
        RecyclerView list = picker.findViewById(R.id.recordingsRecycler);
        await(() -> list.getChildCount() == 3);
        row(list, "c.wav").performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        Uri uri = result.getData();
        assertEquals("content", uri.getScheme());
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        assertEquals("audio/x-wav", picker.getContentResolver().getType(uri));
        try (InputStream in = picker.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(new File(folder, "c.wav").toPath()), in.readAllBytes());
        }
    }

    @Test
    public void theProviderGivesTheFileDateInSeconds() {
        Uri uri = Uri.parse("content://com.ixvevex.asr.provider.AttachmentProvider/file/a.wav");
        try (Cursor cursor = App.getContext().getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATE_MODIFIED}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(new File(folder, "a.wav").lastModified() / 1000, cursor.getLong(0));
        }
    }

    @Test(expected = SecurityException.class)
    public void theProviderRefusesPathsOutOfTheFolder() throws IOException {
        App.getContext().getContentResolver().openInputStream(
                Uri.parse("content://com.ixvevex.asr.provider.AttachmentProvider/file/..%2F..%2Fshared_prefs"));
    }
}
