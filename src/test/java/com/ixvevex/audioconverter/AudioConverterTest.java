package com.ixvevex.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;

import com.appyvet.materialrangebar.RangeBar;
import com.ixvevex.asr.App;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.EditorFiles;
import com.ixvevex.asr.PaidVersion;
import com.ixvevex.asr.R;
import com.ixvevex.asr.commons.EditTextWithSuffix;
import com.ixvevex.asr.commons.activity.UpgradeActivity;
import com.ixvevex.asr.room.AppDatabase;
import com.ixvevex.asr.room.repository.RecordingRepository;
import com.ixvevex.audio.model.BitRate;
import com.ixvevex.audioconverter.ui.AudioConverterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The converter as a user meets it: a 10 s WAV recording, 2-5 s of it written as MP3. */
@RunWith(RobolectricTestRunner.class)
public class AudioConverterTest {
    private final Application app = (Application) App.getContext();
    private File folder;
    private AudioConverterActivity activity;

    @Before
    public void setUp() throws Exception {
        folder = new File(app.getFilesDir(), "Recordings");
        folder.mkdirs();
        App.getAppSettings().saveSettingString(AppSettings.RECORDING_FOLDER, folder.getAbsolutePath());
        File recording = EditorFiles.wav(folder, "talk.wav", 10);
        FFMpegCuttingService service = Robolectric.buildService(FFMpegCuttingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FFMpegCuttingService.class), service.onBind(null));
        Intent intent = new Intent(app, AudioConverterActivity.class).setData(Uri.fromFile(recording))
                .putExtra(AudioConverterActivity.SAVE_TO_PATH_KEY, folder.getAbsolutePath());
        activity = Robolectric.buildActivity(AudioConverterActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        PaidVersion.set(false);
        AppDatabase.getInstance(app).clearAllTables();
    }

    /** Converts 2-5 s as a user picks it: the format by its shown name, a bit rate (null keeps the offered one), the file name. */
    private void convert(String format, BitRate bitRate, String name) {
        ((RangeBar) activity.findViewById(R.id.rangeBar)).setRangePinsByValue(2, 5);
        ((Spinner) activity.findViewById(R.id.formatSpinner)).setSelection(Arrays.asList(com.ixvevex.audio.model.RecordingFormat.Companion.names()).indexOf(format));
        ((EditTextWithSuffix) activity.findViewById(R.id.fileNameToSave)).setText(name);
        shadowOf(activity.getMainLooper()).idle();
        if (bitRate != null) {
            ((Spinner) activity.findViewById(R.id.bitRateSpinner)).setSelection(bitRate.ordinal());
        }
        activity.findViewById(R.id.cutFabProgressCircle).performClick();
    }

    @Test
    public void convertsTheSelectionToMp3ForAPaidUser() throws Exception {
        PaidVersion.set(true);
        convert("MP3", null, "part");
        EditorFiles.waitFor(() -> activity.getString(R.string.audio_cutter_finished).equals(ShadowToast.getTextOfLatestToast()));

        File mp3 = new File(folder, "part.mp3");
        assertEquals("3.0 mp3", EditorFiles.probe(mp3));
        assertNotNull(RecordingRepository.getInstance().findByPath(mp3.getAbsolutePath()));
        assertEquals("Audio converter", activity.getTitle().toString());
    }

    @Test
    public void convertsTo3gpAtTheSettingsItOffers() throws Exception {
        PaidVersion.set(true);
        convert("3GP", null, "part");
        EditorFiles.waitFor(() -> activity.getString(R.string.audio_cutter_finished).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("3.0 amr_nb", EditorFiles.probe(new File(folder, "part.3gp")));
    }

    @Test
    public void convertsToOggVorbisWhoseSizeFollowsTheBitRate() throws Exception {
        PaidVersion.set(true);
        convert("OGG", BitRate.BIT_RATE_64000, "low");
        EditorFiles.waitFor(() -> activity.getString(R.string.audio_cutter_finished).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
        convert("OGG", BitRate.BIT_RATE_320000, "high");
        EditorFiles.waitFor(() -> activity.getString(R.string.audio_cutter_finished).equals(ShadowToast.getTextOfLatestToast()));

        File low = new File(folder, "low.ogg");
        File high = new File(folder, "high.ogg");
        assertEquals("3.0 vorbis", EditorFiles.probe(low));
        assertEquals("3.0 vorbis", EditorFiles.probe(high));
        assertTrue(low.length() + " < " + high.length(), low.length() < high.length());
    }

    /** As on a device, a screen that finishes in onCreate is destroyed without starting, and unbinding what it never bound throws. */
    @Test
    public void closesOnARecordingThatCannotBeOpened() {
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        Intent intent = new Intent(app, AudioConverterActivity.class).setData(Uri.fromFile(new File(folder, "gone.wav")))
                .putExtra(AudioConverterActivity.SAVE_TO_PATH_KEY, folder.getAbsolutePath());
        Robolectric.buildActivity(AudioConverterActivity.class, intent).create().destroy();

        assertEquals(app.getString(R.string.audio_cutter_open_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asksAFreeUserToUpgradeForAnotherFormat() {
        convert("MP3", null, "part");

        assertEquals(UpgradeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new File(folder, "part.mp3").exists());
    }
}
