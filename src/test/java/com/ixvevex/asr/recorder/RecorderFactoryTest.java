package com.ixvevex.asr.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.model.RecordingSession;
import com.ixvevex.asr.recorders.AACAudioRecorder;
import com.ixvevex.asr.recorders.AMRAudioRecorder;
import com.ixvevex.asr.recorders.FLACAudioRecorder;
import com.ixvevex.asr.recorders.Mp3AudioRecorder;
import com.ixvevex.asr.recorders.Mp4AudioRecorder;
import com.ixvevex.asr.recorders.OldWavAudioRecorder;
import com.ixvevex.asr.recorders.ThreeGPAudioRecorder;
import com.ixvevex.asr.recorders.VorbisAudioRecorder;
import com.ixvevex.audio.recorderprofile.entity.RecordingProfile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The RECORDING_FORMAT setting chooses the recorder and the recording file's name. */
@RunWith(RobolectricTestRunner.class)
public class RecorderFactoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    RecordingSession session(String format) {
        AppSettings.getInstance().putString(AppSettings.SettingKey.RECORDING_FOLDER, folder.getRoot().getAbsolutePath());
        AppSettings.getInstance().putString(AppSettings.SettingKey.RECORDING_FORMAT, format);
        return new RecordingSession();
    }

    @Test
    public void eachFormatHasItsRecorder() {
        Object[][] choices = {{"WAV", OldWavAudioRecorder.class}, {"AAC", AACAudioRecorder.class}, {"MP4", Mp4AudioRecorder.class},
                {"AMR", AMRAudioRecorder.class}, {"THREE_GP", ThreeGPAudioRecorder.class}, {"MP3", Mp3AudioRecorder.class},
                {"FLAC", FLACAudioRecorder.class}, {"OGG", VorbisAudioRecorder.class}};
        for (Object[] choice : choices) {
            RecordingSession session = session((String) choice[0]);
            assertEquals(choice[0].toString(), choice[1],
                    RecorderFactory.createBasicRecorder(session.getFormat(), session.getFile(), 1, 44100, 16, 64).getClass());
        }
    }

    @Test
    public void theFileIsNamedByItsTimeInTheRecordingFolderWithTheFormatsExtension() {
        File file = session("THREE_GP").getFile();
        assertEquals(folder.getRoot(), file.getParentFile());
        assertTrue(file.getName(), file.getName().matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d_\\d\\d_\\d\\d\\.3gp"));
        // the main screen shows the next name with the same extension
        assertTrue(new RecordingProfile().getFileNamer().nextName().endsWith(".3gp"));
        assertTrue(session("OGG").getFile().getName().endsWith(".ogg"));
    }
}
