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
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.ixvevex.asr.App;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.R;
import com.ixvevex.asr.activity.components.MainActivityComponent;
import com.ixvevex.asr.intro.AsrIntro;
import com.ixvevex.asr.room.AppDatabase;
import com.ixvevex.asr.room.repository.RecordingRepository;
import com.ixvevex.asr.service.RecorderService;
import com.ixvevex.audio.recorderprofile.RecordingProfileRepository;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;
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

    private MainActivity startMainScreen() {
        AppSettings.getInstance().setBoolean(AppSettings.SettingKey.IS_INTRO_COMPLETED, true);
        shadowOf(app).grantPermissions(MainActivityComponent.getRequiredPermissions());
        service = Robolectric.buildService(RecorderService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecorderService.class), service.onBind(new Intent()));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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
