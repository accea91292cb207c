package com.ixvevex.audiocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.appyvet.materialrangebar.RangeBar;
import com.ixvevex.asr.App;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.EditorFiles;
import com.ixvevex.asr.R;
import com.ixvevex.audiocutter.ui.AudioCutterActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The cutter as a user meets it: a 12 s WAV recording opened in the cutter screen. */
@RunWith(RobolectricTestRunner.class)
public class AudioCutterTest {
    private File folder;
    private AudioCutterActivity activity;

    @Before
    public void setUp() throws Exception {
        folder = new File(App.getContext().getFilesDir(), "Recordings");
        folder.mkdirs();
        App.getAppSettings().saveSettingString(AppSettings.RECORDING_FOLDER, folder.getAbsolutePath());
        File recording = EditorFiles.wav(folder, "talk.wav", 12);
        Intent intent = new Intent(App.getContext(), AudioCutterActivity.class).setData(Uri.fromFile(recording))
                .putExtra(AudioCutterActivity.saveToPathExtra, folder.getAbsolutePath());
        activity = Robolectric.buildActivity(AudioCutterActivity.class, intent).setup().get();
    }

    private void cut(int fromSecond, int toSecond) {
        cut(fromSecond, toSecond, "part");
    }

    private void cut(int fromSecond, int toSecond, String name) {
        ((RangeBar) activity.findViewById(R.id.rangeBar)).setRangePinsByValue(fromSecond, toSecond);
        ((EditText) activity.findViewById(R.id.input_file_name)).setText(name);
        activity.findViewById(R.id.cutFabProgressCircle).performClick();
    }

    @Test
    public void cutsTheSelectionInTheSameFormat() throws Exception {
        cut(1, 11);
        runCut();

        assertEquals(activity.getString(R.string.audio_cutter_finished), ShadowToast.getTextOfLatestToast());
        assertEquals("10.0 pcm_s16le", EditorFiles.probe(new File(folder, "part.wav")));
        assertEquals("Audio cutter", activity.getTitle().toString());
    }

    /** An emptied name field is no name: the cut keeps the default one. */
    @Test
    public void anEmptiedNameCutsUnderTheDefaultName() throws Exception {
        cut(1, 11, "");
        runCut();

        assertEquals("10.0 pcm_s16le", EditorFiles.probe(new File(folder, "ASR_talk.wav")));
    }

    /** ffmpeg can't write over what it reads: the cut under the recording's own name replaces it, and never loses it. */
    @Test
    public void cutsUnderTheRecordingsOwnName() throws Exception {
        cut(1, 11, "talk");
        runCut();

        assertEquals(activity.getString(R.string.audio_cutter_finished), ShadowToast.getTextOfLatestToast());
        assertEquals("10.0 pcm_s16le", EditorFiles.probe(new File(folder, "talk.wav")));
    }

    private void runCut() throws Exception {
        Intent started = shadowOf((Application) App.getContext()).getNextStartedService();
        Robolectric.buildService(AudioCutterService.class, started).create().startCommand(0, 1);
        EditorFiles.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void refusesASelectionUnderTenSeconds() {
        cut(2, 5);

        assertEquals(activity.getString(R.string.audio_cutter_duration_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((Application) App.getContext()).getNextStartedService());
        assertFalse(new File(folder, "part.wav").exists());
    }

    /** A refused cut leaves nothing listening: the next good cut says "Cut saved" once. */
    @Test
    public void aRefusedCutLeavesTheNextCutOneMessage() throws Exception {
        cut(2, 5);
        ShadowToast.reset();
        cut(1, 11);
        runCut();

        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.audio_cutter_finished), ShadowToast.getTextOfLatestToast());
    }
}
