package com.ixvevex.asr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.TextView;

import com.ixvevex.asr.R;
import com.ixvevex.asr.model.AudioRoute;
import com.ixvevex.asr.room.AppDatabase;
import com.ixvevex.asr.room.entities.Note;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.NoteRepository;
import com.ixvevex.asr.room.repository.RecordingRepository;
import com.ixvevex.asr.service.PlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NewMediaPlayerActivityTest {
    private Application app;
    private PlayerService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(PlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(null));
    }

    /** The database is one per process: rows left here would show in other tests. */
    @After
    public void tearDown() {
        AppDatabase.getInstance(app).clearAllTables();
    }

    private Uri audioFile(String name, int durationMs) throws Exception {
        File file = new File(app.getFilesDir(), name);
        file.createNewFile();
        Uri uri = Uri.fromFile(file);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return uri;
    }

    private ActivityController<NewMediaPlayerActivity> open(Intent intent) {
        ActivityController<NewMediaPlayerActivity> controller = Robolectric.buildActivity(NewMediaPlayerActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private Intent recordingIntent(String path) {
        return new Intent(app, NewMediaPlayerActivity.class)
                .putExtra("FILE_IS_RECORDING_FILE", true)
                .putExtra("FILE_PATH", path);
    }

    @Test
    public void aSavedRecordingPlaysFromWhereItWasLeftAndKeepsThePositionWhenPaused() throws Exception {
        Uri uri = audioFile("rec-kept.wav", 60000);
        RecordingFile recording = new RecordingFile.Builder(app, new File(uri.getPath())).build();
        recording.lastPlayPosition = 20000;
        RecordingRepository.getInstance().insert(recording);

        open(recordingIntent(uri.getPath()));
        assertTrue(service.isPlayingState());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(service.getPosition() >= 22000);
        assertTrue(RecordingRepository.getInstance().getByPath(uri.getPath()).playing);

        service.pause(true);
        int pausedAt = service.getPosition();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecordingFile saved = RecordingRepository.getInstance().getByPath(uri.getPath());
        assertEquals(pausedAt, saved.lastPlayPosition);
        assertFalse(saved.playing);
    }

    @Test
    public void theEndOfTheFileStopsAndTheNextPlayStartsFromTheBeginning() throws Exception {
        Uri uri = audioFile("rec-end.wav", 5000);
        RecordingFile recording = new RecordingFile.Builder(app, new File(uri.getPath())).build();
        recording.lastPlayPosition = 3000;
        RecordingRepository.getInstance().insert(recording);
        NewMediaPlayerActivity activity = open(recordingIntent(uri.getPath())).get();

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(service.isPlayingState() || service.isPausedState());
        assertEquals(0, RecordingRepository.getInstance().getByPath(uri.getPath()).lastPlayPosition);
        assertEquals(app.getString(R.string.player_resume), activity.findViewById(R.id.play_pause_button).getContentDescription());

        activity.findViewById(R.id.play_pause_button).performClick();
        assertTrue(service.isPlayingState());
        assertTrue(service.getPosition() < 1000);
    }

    @Test
    public void anOutsideFileOpenedByActionViewPlaysAndItsPositionAdvances() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        Uri uri = audioFile("talk.mp3", 60000);
        NewMediaPlayerActivity activity = open(new Intent(Intent.ACTION_VIEW, uri)).get();

        assertTrue(service.isPlayingState());
        assertEquals(uri, service.getMediaUri());
        assertEquals("talk.mp3", activity.getSupportActionBar().getTitle());
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertTrue(service.getPosition() >= 3500);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        assertEquals(60000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 2800);
        assertEquals("00:03", ((TextView) activity.findViewById(R.id.textView_elapsedTime)).getText().toString());
    }

    @Test
    public void theNotificationActionPausesAndResumes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        open(new Intent(Intent.ACTION_VIEW, audioFile("talk.mp3", 60000)));

        sendNotificationAction();
        assertTrue(service.isPausedState());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        int pausedAt = service.getPosition();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(pausedAt, service.getPosition());

        sendNotificationAction();
        assertTrue(service.isPlayingState());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(service.getPosition() > pausedAt);
    }

    @Test
    public void theNotificationsTapReopensThePlayerOnTheSameRecordingWithoutRestartingIt() throws Exception {
        Uri uri = audioFile("rec-tap.wav", 60000);
        RecordingRepository.getInstance().insert(new RecordingFile.Builder(app, new File(uri.getPath())).build());
        open(recordingIntent(uri.getPath())).pause().stop().destroy();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        NewMediaPlayerActivity activity = open(tap).get();
        assertFalse(activity.isFinishing());
        assertTrue(service.isPlayingState());
        assertTrue(service.getPosition() >= 4000);
        assertEquals("rec-tap.wav", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void anOutsideFilePlayedAfterARecordingLeavesTheRecordingsPositionAlone() throws Exception {
        RecordingFile recording = recording("rec-then-outside.wav");
        open(recordingIntent(recording.getFile().getAbsolutePath()));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        open(new Intent(Intent.ACTION_VIEW, audioFile("talk.mp3", 60000)));
        int kept = RecordingRepository.getInstance().getByPath(recording.getFilePath()).lastPlayPosition;

        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        service.pause(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(kept, RecordingRepository.getInstance().getByPath(recording.getFilePath()).lastPlayPosition);
    }

    @Test
    public void aFileWhoseNameDiffersOnlyInCaseReplacesTheLoadedOne() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        ActivityController<NewMediaPlayerActivity> controller = open(new Intent(Intent.ACTION_VIEW, audioFile("talk.mp3", 60000)));
        Uri other = audioFile("Talk.mp3", 60000);
        // As for a singleTop activity: paused, handed the new intent, resumed.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, other)).resume();
        ShadowLooper.idleMainLooper();
        assertEquals(other, service.getMediaUri());
    }

    private void sendNotificationAction() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent action = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        service.onStartCommand(action, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theButtonsAndTheBarSeek() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        NewMediaPlayerActivity activity = open(new Intent(Intent.ACTION_VIEW, audioFile("talk.mp3", 60000))).get();

        activity.findViewById(R.id.seek_forward_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(service.getPosition() >= 10000);
        activity.findViewById(R.id.seek_backward_button).performClick();
        activity.findViewById(R.id.seek_backward_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(service.getPosition() < 1000);

        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        seekBar.setProgress(45000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        ShadowLooper.idleMainLooper();
        assertTrue(service.getPosition() >= 45000);
    }

    @Test
    public void aHeadsetPluggedInOrOutPausesThePlayback() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        open(new Intent(Intent.ACTION_VIEW, audioFile("talk.mp3", 60000)));

        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPausedState());
    }

    @Test
    public void theSpeedPickedInTheDialogIsApplied() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        NewMediaPlayerActivity activity = open(new Intent(Intent.ACTION_VIEW, audioFile("talk.mp3", 60000))).get();

        activity.findViewById(R.id.speed_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 4, 4);
        ShadowLooper.idleMainLooper();
        assertEquals(1.5f, service.getPlaybackSpeed(), 0f);
        assertEquals(app.getString(R.string.player_speed, 1.5f), ((TextView) activity.findViewById(R.id.speed_button)).getText().toString());
    }

    @Test
    public void theRouteButtonMovesPlaybackToTheEarpieceAndBack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        NewMediaPlayerActivity activity = open(new Intent(Intent.ACTION_VIEW, audioFile("talk.mp3", 60000))).get();
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        activity.findViewById(R.id.audio_route_button).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(AudioRoute.EARPIECE, service.getAudioRoute());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        assertTrue(service.isPlayingState());
        assertTrue(service.getPosition() >= 5000);
        assertEquals(app.getString(R.string.player_route_earpiece), ((TextView) activity.findViewById(R.id.audio_route_button)).getText().toString());

        activity.findViewById(R.id.audio_route_button).performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(AudioRoute.SPEAKER, service.getAudioRoute());
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
    }

    @Test
    public void aRecordingWhoseFileIsMissingShowsTheErrorAndCloses() {
        NewMediaPlayerActivity activity = open(recordingIntent(new File(app.getFilesDir(), "gone.wav").getAbsolutePath())).get();

        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.unable_to_open_file), ShadowToast.getTextOfLatestToast());
        assertFalse(service.isPlayingState());
    }

    /** A recording of 60 s in the database, its file ready to play. */
    private RecordingFile recording(String name) throws Exception {
        Uri uri = audioFile(name, 60000);
        RecordingFile recording = new RecordingFile.Builder(app, new File(uri.getPath())).build();
        RecordingRepository.getInstance().insert(recording);
        return recording;
    }

    /** A note saved as the recorder saves a live note. */
    private static void note(RecordingFile recording, long position, String text) {
        Note note = new Note();
        note.setText(text);
        note.setPosition(position);
        note.setRecordingId(recording.getId());
        NoteRepository.getInstance().save(note);
    }

    /** Each row of the notes list as "time text". */
    private static String notes(NewMediaPlayerActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            rows.append(((TextView) list.getChildAt(i).findViewById(R.id.note_time)).getText()).append(' ')
                    .append(((TextView) list.getChildAt(i).findViewById(R.id.note_text)).getText()).append('\n');
        }
        return rows.toString();
    }

    private static View row(NewMediaPlayerActivity activity, int index) {
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(index);
    }

    /** Types the text into the note dialog and presses OK. */
    private static void typeNote(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_name)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits for what the database's background thread hands to the screen. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aRecordingsNotesAreListedWithTheirTimesAndANoteAddedAtThePlayingPositionTakesItsPlace() throws Exception {
        RecordingFile recording = recording("rec-notes.wav");
        note(recording, 1000, "Intro");
        note(recording, 5000, "Chorus");
        NewMediaPlayerActivity activity = open(recordingIntent(recording.getFile().getAbsolutePath())).get();
        await(() -> notes(activity).equals("0:01 Intro\n0:05 Chorus\n"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView_notes_title).getVisibility());

        service.pause(true);
        service.seekTo(2000);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.add_note_button).performClick();
        typeNote("Verse");
        await(() -> notes(activity).equals("0:01 Intro\n0:02 Verse\n0:05 Chorus\n"));
    }

    /** The rename allows "#" and "%": the recording still plays under its whole name, with its notes. */
    @Test
    public void aRecordingNamedWithHashAndPercentPlaysWithItsNotes() throws Exception {
        RecordingFile recording = recording("Budget 100% final #2.wav");
        note(recording, 1000, "Intro");
        NewMediaPlayerActivity activity = open(recordingIntent(recording.getFile().getAbsolutePath())).get();
        await(() -> notes(activity).equals("0:01 Intro\n"));
        assertTrue(service.isPlayingState());
        assertEquals("Budget 100% final #2.wav", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void aBlankNoteIsNotAddedAndAnEditedNoteShowsAndKeepsItsNewText() throws Exception {
        RecordingFile recording = recording("rec-edit.wav");
        note(recording, 1000, "Intro");
        NewMediaPlayerActivity activity = open(recordingIntent(recording.getFile().getAbsolutePath())).get();
        await(() -> notes(activity).equals("0:01 Intro\n"));

        activity.findViewById(R.id.add_note_button).performClick();
        typeNote("  ");
        row(activity, 0).findViewById(R.id.note_edit).performClick();
        typeNote("Opening");
        await(() -> notes(activity).equals("0:01 Opening\n"));
        assertEquals(1, NoteRepository.getInstance().getNotes(recording.getId()).size());
        assertEquals("Opening", NoteRepository.getInstance().getNotes(recording.getId()).get(0).body);
    }

    @Test
    public void aDeletedNoteLeavesTheListAndTheTableAndWithNoneLeftTheNoNotesTextShows() throws Exception {
        RecordingFile recording = recording("rec-delete.wav");
        note(recording, 1000, "Intro");
        NewMediaPlayerActivity activity = open(recordingIntent(recording.getFile().getAbsolutePath())).get();
        await(() -> notes(activity).equals("0:01 Intro\n"));

        row(activity, 0).findViewById(R.id.note_delete).performClick();
        await(() -> activity.findViewById(R.id.textView_emptyNotes).getVisibility() == View.VISIBLE);
        assertEquals("", notes(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.textView_notes_title).getVisibility());
        assertTrue(NoteRepository.getInstance().getNotes(recording.getId()).isEmpty());
    }

    @Test
    public void aTappedNotePlaysFromItsTimeWhenPausedOrStopped() throws Exception {
        RecordingFile recording = recording("rec-tap-note.wav");
        note(recording, 30000, "Chorus");
        note(recording, 45000, "Outro");
        NewMediaPlayerActivity activity = open(recordingIntent(recording.getFile().getAbsolutePath())).get();
        await(() -> notes(activity).equals("0:30 Chorus\n0:45 Outro\n"));

        service.pause(true);
        row(activity, 0).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPlayingState());
        assertTrue(service.getPosition() >= 30000 && service.getPosition() < 31000);

        service.stopPlayback(true, false);
        row(activity, 1).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPlayingState());
        assertTrue(service.getPosition() >= 45000 && service.getPosition() < 46000);
    }
}
