package com.ixvevex.asr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioRecord;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ixvevex.asr.App;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.R;
import com.ixvevex.asr.activity.components.MainActivityComponent;
import com.ixvevex.asr.commons.activity.UpgradeActivity;
import com.ixvevex.asr.intro.AsrIntro;
import com.ixvevex.asr.room.AppDatabase;
import com.ixvevex.asr.room.entities.Note;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.NoteRepository;
import com.ixvevex.asr.room.repository.RecordingRepository;
import com.ixvevex.asr.service.RecorderService;
import com.ixvevex.asr.views.VolumeEnvelopeView;
import com.ixvevex.audio.model.NoiseDB;
import com.ixvevex.audio.recorderprofile.RecordingProfileRepository;
import com.ixvevex.cloud.settings.NewCloudSettingsActivity;
import com.ixvevex.audio.recorderprofile.entity.RecordingProfile;
import com.ixvevex.audio.recorderprofile.room.ProfileDatabase;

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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The main screen as a user reaches it from the launcher, recording through the real service. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    /** A microphone that hears a steady square wave. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) {
                data[offset + i] = (byte) ((i & 2) == 0 ? 0x20 : 0xE0);
            }
            return size;
        }

        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) {
                data[offset + i] = (short) ((i & 1) == 0 ? 8192 : -8192);
            }
            return size;
        }
    }

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        ShadowAudioRecord.setSource(new Microphone());
        AppSettings.getInstance().putString(AppSettings.SettingKey.RECORDING_FOLDER, folder.getRoot().getAbsolutePath());
        AppSettings.getInstance().putString(AppSettings.SettingKey.RECORDING_FORMAT, "WAV");
    }

    @After
    public void tearDown() {
        AppDatabase.getInstance(app).close();
        AppDatabase.instance = null;
        ProfileDatabase.getInstance(app).close();
        ProfileDatabase.instance = null;
    }

    private RecorderService service;
    private ActivityController<MainActivity> screen;

    private MainActivity startMainScreen() {
        shadowOf(app).grantPermissions(MainActivityComponent.getRequiredPermissions());
        return startMainScreenWithoutGrants();
    }

    private MainActivity startMainScreenWithoutGrants() {
        AppSettings.getInstance().setBoolean(AppSettings.SettingKey.IS_INTRO_COMPLETED, true);
        service = Robolectric.buildService(RecorderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecorderService.class), service.onBind(new Intent()));
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        idle(Duration.ZERO);
        return activity;
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Records for the given time: the clock runs on and the microphone delivers its audio, period by period. */
    private void record(Duration duration) {
        AudioRecord audioRecord = ReflectionHelpers.getField(ReflectionHelpers.getField(service.recorder, "recorder"), "aRecorder");
        for (long ms = 0; ms < duration.toMillis(); ms += 100) {
            ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(audioRecord)), ClassParameter.from(int.class, 3),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
            idle(Duration.ofMillis(100));
        }
    }

    private static void click(MainActivity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle(Duration.ZERO);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartShowsTheIntroWhoseDoneOpensTheMainScreenWhichLaterStartsOpenDirectly() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(first.isFinishing());
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(AsrIntro.class.getName(), next.getComponent().getClassName());

        AsrIntro intro = Robolectric.buildActivity(AsrIntro.class, next).setup().get();
        intro.onDonePressed(null);
        assertTrue(AppSettings.getInstance().getBoolean(AppSettings.SettingKey.IS_INTRO_COMPLETED, false));
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        MainActivity later = startMainScreen();
        assertFalse(later.isFinishing());
        assertNull(shadowOf(later).getNextStartedActivity());
        assertEquals(View.VISIBLE, later.findViewById(R.id.recordButton).getVisibility());
    }

    @Test
    public void recordPauseResumeAndStopSavesARecordingThatTheListShows() {
        MainActivity activity = startMainScreen();
        click(activity, R.id.recordButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stopButton).getVisibility());
        record(Duration.ofSeconds(2));
        assertTrue(text(activity, R.id.recordTimer).startsWith("0:02."));
        // The level meter shows the microphone's volume.
        int volume = service.getRecordingSession().getVolume();
        assertTrue(volume > 0);
        assertEquals(Math.sqrt(volume) / 164.31981f, ((VolumeEnvelopeView) activity.findViewById(R.id.volume_envelope)).points.getLast().getAmplitude(), 0.001);
        // The size line is refreshed at most every 250 ms of real time.
        await(() -> text(activity, R.id.recordingAndStorageSize).matches("[0-9.]+ kB / .*"));

        click(activity, R.id.smallPauseButton);
        assertTrue(service.getRecordingSession().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pausedButton).getVisibility());
        click(activity, R.id.smallPauseButton);
        assertTrue(service.getRecordingSession().isRecording());
        record(Duration.ofSeconds(1));
        String name = text(activity, R.id.recordingNameText);
        click(activity, R.id.stopButton);
        idle(Duration.ofSeconds(3));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordButton).getVisibility());
        File file = new File(folder.getRoot(), name);
        assertTrue(file.length() > 44 + 2 * 44100 * 2);
        assertNotNull(RecordingRepository.getInstance().findByPath(file.getAbsolutePath()));

        click(activity, R.id.recordingListButton);
        Intent list = shadowOf(activity).getNextStartedActivity();
        NewRecordingsActivity recordings = Robolectric.buildActivity(NewRecordingsActivity.class, list).setup().get();
        await(() -> texts(recordings.getWindow().getDecorView()).contains(name.substring(0, name.lastIndexOf('.'))));
    }

    @Test
    public void aRecordingLeftWithHomeIsStoppedFromTheNotification() {
        MainActivity activity = startMainScreen();
        click(activity, R.id.recordButton);
        record(Duration.ofSeconds(3));
        String name = text(activity, R.id.recordingNameText);
        screen.pause().stop();
        service.onStartCommand(new Intent("com.ixvevex.asr.Notification.Action.STOP"), 0, 2);
        idle(Duration.ofSeconds(3));
        assertTrue(service.getRecordingSession().isIdle());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNotNull(RecordingRepository.getInstance().findByPath(new File(folder.getRoot(), name).getAbsolutePath()));
    }

    @Test
    public void aNoteTypedWhileRecordingIsSavedWithTheRecordingAtItsTime() {
        MainActivity activity = startMainScreen();
        click(activity, R.id.recordButton);
        record(Duration.ofSeconds(1));
        long noteTime = service.getRecordingSession().getElapsedTime();
        click(activity, R.id.smallAddNoteButton);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextCommon)).setText("Chorus starts");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        record(Duration.ofMillis(1500));
        String name = text(activity, R.id.recordingNameText);
        click(activity, R.id.stopButton);
        idle(Duration.ofSeconds(3));

        RecordingFile recording = RecordingRepository.getInstance().findByPath(new File(folder.getRoot(), name).getAbsolutePath());
        List<Note> notes = NoteRepository.getInstance().getNotes(recording.getId());
        assertEquals(1, notes.size());
        assertEquals("Chorus starts", notes.get(0).body);
        assertEquals(noteTime, notes.get(0).position);
    }

    @Test
    public void aProfileSavedFromTheSheetAndChosenLaterBecomesTheRecordingSettings() {
        MainActivity activity = startMainScreen();
        click(activity, R.id.recordingProfilesButton);
        ShadowDialog.getLatestDialog().findViewById(R.id.addProfilesButton).performClick();
        idle(Duration.ZERO);
        AlertDialog newProfile = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) newProfile.findViewById(R.id.editTextCommon)).setText("Interview");
        newProfile.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);

        AppSettings.getInstance().putString(AppSettings.SettingKey.RECORDING_FORMAT, "MP3");
        RecyclerView profiles = ShadowDialog.getLatestDialog().findViewById(R.id.recordingProfilesRecycler);
        await(() -> profiles.getChildCount() == 1);
        assertTrue(texts(profiles).startsWith("Interview (WAV"));
        profiles.getChildAt(0).performClick();
        idle(Duration.ZERO);
        assertEquals("WAV", AppSettings.getInstance().getString(AppSettings.SettingKey.RECORDING_FORMAT, null));
        assertTrue(text(activity, R.id.recordingNameText).endsWith(".wav"));

        // A profile swiped away in the sheet is deleted.
        click(activity, R.id.recordingProfilesButton);
        RecyclerView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.recordingProfilesRecycler);
        await(() -> sheet.getChildCount() == 1);
        ItemTouchHelper.Callback swipe = ReflectionHelpers.getField(sheet.getItemDecorationAt(0), "mCallback");
        swipe.onSwiped(sheet.getChildViewHolder(sheet.getChildAt(0)), ItemTouchHelper.START);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void editingANoteTheServiceAddedKeepsItsTimeAndChangesItsText() {
        MainActivity activity = startMainScreen();
        click(activity, R.id.recordButton);
        record(Duration.ofSeconds(1));
        Note note = new Note();
        note.setText("Auto");
        note.setPosition(700);
        service.getRecordingSession().addNote(note);
        service.activityMessaging.onNoteAdded(700);
        idle(Duration.ZERO);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextCommon)).setText("Verse two");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        assertEquals("Verse two", service.getRecordingSession().getLiveNote(700).body);
    }

    @Test
    public void aStopWithinTwoSecondsOfTheStartIsRefusedAndADiscardSavesNothing() {
        MainActivity activity = startMainScreen();
        click(activity, R.id.recordButton);
        record(Duration.ofSeconds(1));
        click(activity, R.id.stopButton);
        assertTrue(service.getRecordingSession().isRecording());
        assertEquals(activity.getString(R.string.stop_error), ShadowToast.getTextOfLatestToast());

        record(Duration.ofSeconds(2));
        click(activity, R.id.discardRecordingButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ofSeconds(3));
        assertTrue(service.getRecordingSession().isIdle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordButton).getVisibility());
        assertEquals(0, AppDatabase.getInstance(app).getOpenHelper().getReadableDatabase()
                .compileStatement("SELECT COUNT(*) FROM RecordingFiles").simpleQueryForLong());
    }

    @Test
    public void theMainScreenClosesWhenTheRecordingPermissionIsRefused() {
        MainActivity activity = startMainScreenWithoutGrants();
        activity.onRequestPermissionsResult(100, MainActivityComponent.getRequiredPermissions(), new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.permission_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theGainAndSilenceLevelChosenInTheirDialogsGoToTheNextRecording() {
        MainActivity activity = startMainScreen();
        click(activity, R.id.gainButton);
        AlertDialog gain = (AlertDialog) ShadowDialog.getLatestDialog();
        first(gain.getWindow().getDecorView(), SeekBar.class).setProgress(12);
        gain.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        assertEquals("Gain: 12 dB", text(activity, R.id.recordingGainText));

        click(activity, R.id.skipSilenceButton);
        AlertDialog skip = (AlertDialog) ShadowDialog.getLatestDialog();
        first(skip.getWindow().getDecorView(), SwitchCompat.class).setChecked(true);
        first(skip.getWindow().getDecorView(), Spinner.class).setSelection(NoiseDB.stringValues().indexOf("50"));
        skip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);

        click(activity, R.id.recordButton);
        assertEquals(12, service.getRecordingSession().getInputGain());
        assertTrue(service.getRecordingSession().isSkipSilence());
        assertEquals(NoiseDB.DB_50_QUIET_OFFICE, service.getRecordingSession().getNoiseDb());
        // With skip silence on, a pause is refused and the panel keeps showing the recording.
        click(activity, R.id.smallPauseButton);
        assertTrue(service.getRecordingSession().isRecording());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stopButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pausedButton).getVisibility());
    }

    @Test
    public void withSkipSilenceATapOnPausedAfterASilenceSavesTheRecordingAndShowsTheIdlePanel() {
        AppSettings.getInstance().putBoolean(AppSettings.SettingKey.SKIP_SILENCE, true);
        MainActivity activity = startMainScreen();
        click(activity, R.id.recordButton);
        String name = text(activity, R.id.recordingNameText);
        // Nothing is heard: after two seconds of silence the recording pauses.
        idle(Duration.ofSeconds(3));
        assertTrue(service.getRecordingSession().isPaused());
        click(activity, R.id.pausedButton);
        idle(Duration.ofSeconds(3));
        assertTrue(service.getRecordingSession().isIdle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recordButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.stopButton).getVisibility());
        assertNotNull(RecordingRepository.getInstance().findByPath(new File(folder.getRoot(), name).getAbsolutePath()));
    }

    @Test
    public void aRecordOnStartSettingStartsRecordingTwoSecondsAfterTheMainScreenOpens() {
        App.getAppSettings().saveSettingBoolean(AppSettings.RECORD_ON_START, true);
        startMainScreen();
        idle(Duration.ofMillis(1900));
        assertFalse(service.getRecordingSession().isRecording());
        idle(Duration.ofMillis(100));
        assertTrue(service.getRecordingSession().isRecording());
    }

    @Test
    public void aRecordTapBeforeTheServiceIsBoundStartsTheRecordingOnceItIs() {
        shadowOf(app).grantPermissions(MainActivityComponent.getRequiredPermissions());
        AppSettings.getInstance().setBoolean(AppSettings.SettingKey.IS_INTRO_COMPLETED, true);
        service = Robolectric.buildService(RecorderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecorderService.class), service.onBind(new Intent()));
        screen = Robolectric.buildActivity(MainActivity.class).create();
        click(screen.get(), R.id.recordButton);
        screen.start().resume().visible();
        idle(Duration.ZERO);
        assertTrue(service.getRecordingSession().isRecording());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.stopButton).getVisibility());
    }

    @Test
    public void aRecordOnStartSettingLeavesARecordingPausedWhenTheScreenIsRecreated() {
        App.getAppSettings().saveSettingBoolean(AppSettings.RECORD_ON_START, true);
        MainActivity activity = startMainScreen();
        idle(Duration.ofSeconds(2));
        click(activity, R.id.smallPauseButton);
        screen.recreate();
        idle(Duration.ofSeconds(3));
        assertTrue(service.getRecordingSession().isPaused());
    }

    @Test
    public void theMainScreensButtonsOpenSettingsCloudSettingsAndForAFreeUserTheUpgradeScreen() {
        MainActivity activity = startMainScreen();
        click(activity, R.id.settingsButton);
        assertEquals(PreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, R.id.cloudServicesButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ZERO);
        assertEquals(NewCloudSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, R.id.buyMeButtonHolder);
        assertEquals(UpgradeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFirstStartWithPermissionImportsTheRecordingsAlreadyInTheFolderAndBeginsTheTour() throws Exception {
        File old = new File(folder.getRoot(), "old.wav");
        Files.write(old.toPath(), new byte[1000]);
        startMainScreen();
        await(() -> AppSettings.getInstance().getBoolean(AppSettings.SettingKey.HAS_EVER_REFRESHED_DB_ROOM, false));
        assertNotNull(RecordingRepository.getInstance().findByPath(old.getAbsolutePath()));
        // The tour of the main screen begins.
        assertEquals(app.getString(R.string.showcase_record), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            T found = first(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for what the database's background thread hands to the screen. */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
