package com.ixvevex.asr.mediatransformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.EditorFiles;
import com.ixvevex.asr.R;
import com.ixvevex.asr.mediatransformer.service.MediaTransformerService;
import com.ixvevex.asr.mediatransformer.ui.AudioTrimmerActivity;
import com.ixvevex.asr.mediatransformer.widget.WaveformView2;
import com.ixvevex.asr.room.AppDatabase;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The trimmer as a user meets it: a 10 s WAV recording opened in the trimmer, the markers dragged
 * (100 pixels a second here), the clip shared from the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTrimmerTest {
    private final Application app = (Application) App.getContext();
    private File folder;
    private ActivityController<AudioTrimmerActivity> controller;
    private AudioTrimmerActivity activity;

    @Before
    public void setUp() throws Exception {
        folder = new File(app.getFilesDir(), "Recordings");
        folder.mkdirs();
        App.getAppSettings().saveSettingString(AppSettings.RECORDING_FOLDER, folder.getAbsolutePath());
        File recording = EditorFiles.wav(folder, "talk.wav", 10);
        long id = RecordingRepository.getInstance().insert(new RecordingFile.Builder(app, recording).build());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent intent = new Intent(app, AudioTrimmerActivity.class);
        new SourceAudioInfo(id, "talk.wav", Uri.fromFile(recording), "audio/x-wav", 10_000, recording.length(), 0).saveToIntent(intent);
        controller = Robolectric.buildActivity(AudioTrimmerActivity.class, intent).setup();
        activity = controller.get();
        WaveformView2 waveform = activity.findViewById(R.id.waveformView);
        EditorFiles.waitFor(waveform::isInitialized);
    }

    @After
    public void tearDown() {
        AppDatabase.getInstance(app).clearAllTables();
    }

    private static void drag(View marker, float byPixels) {
        marker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, byPixels, 0, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, byPixels, 0, 0));
    }

    /** The start marker drags the selection along (0-10 s becomes 2-10 s), the end marker then shortens it. */
    private void shareSelection(int endPixelsBack) {
        drag(activity.findViewById(R.id.startMarker), 200);
        drag(activity.findViewById(R.id.endMarker), -endPixelsBack);
        shadowOf(activity).clickMenuItem(R.id.share_clip);
    }

    @Test
    public void sharesTheTrimmedClipAndAddsItToTheList() throws Exception {
        shareSelection(300);
        Intent poll = shadowOf(app).getNextStartedService();
        assertEquals(MediaTransformerService.class.getName(), poll.getComponent().getClassName());
        Robolectric.buildService(MediaTransformerService.class, poll).create().startCommand(0, 1);
        File[] trimmed = new File[1];
        Intent[] chooser = new Intent[1];
        EditorFiles.waitFor(() -> {
            File[] files = folder.listFiles((dir, name) -> name.endsWith(" - talk.wav"));
            trimmed[0] = files.length == 1 ? files[0] : null;
            if (chooser[0] == null) chooser[0] = shadowOf(app).getNextStartedActivity();
            return chooser[0] != null && trimmed[0] != null && RecordingRepository.getInstance().findByPath(trimmed[0].getAbsolutePath()) != null;
        });

        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        assertNotNull(RecordingRepository.getInstance().findByPath(trimmed[0].getAbsolutePath()));
        assertEquals("5.0 pcm_s16le", EditorFiles.probe(trimmed[0]));
        controller.pause().stop().destroy();
        assertEquals(0, app.getCacheDir().list((dir, name) -> name.endsWith(".wav")).length);
    }

    /** When the trimmer opens, the start marker at 0 s is on screen, to be seen and grabbed. */
    @Test
    public void showsTheStartMarkerAtZero() {
        View marker = activity.findViewById(R.id.startMarker);
        assertTrue(marker.getRight() > 0 && marker.getAlpha() > 0);
        assertEquals("Audio trimmer", activity.getTitle().toString());
    }

    @Test
    public void refusesAClipUnderFiveSeconds() {
        shareSelection(500);

        assertEquals(activity.getString(R.string.minimum_trim_duration, "5"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
