package com.ixvevex.asr.mediatransformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.EditorFiles;
import com.ixvevex.asr.mediatransformer.service.MediaTransformerService;
import com.ixvevex.asr.mediatransformer.transformer.TransformRequest;
import com.ixvevex.asr.mediatransformer.transformer.TransformerJob;
import com.ixvevex.asr.mediatransformer.transformer.TrimInfo;
import com.ixvevex.asr.room.AppDatabase;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The trimmer's queue: a job for 2-5 s of a 10 s WAV recording ends as a new 3 s recording in the list. */
@RunWith(RobolectricTestRunner.class)
public class MediaTransformerServiceTest {
    private final Application app = (Application) App.getContext();

    @After
    public void tearDown() {
        AppDatabase.getInstance(app).clearAllTables();
    }

    @Test
    public void trimsTheSelectionIntoANewRecording() throws Exception {
        File folder = new File(app.getFilesDir(), "Recordings");
        folder.mkdirs();
        App.getAppSettings().saveSettingString(AppSettings.RECORDING_FOLDER, folder.getAbsolutePath());
        File recording = EditorFiles.wav(folder, "talk.wav", 10);
        long id = RecordingRepository.getInstance().insert(new RecordingFile.Builder(app, recording).build());

        MediaTransformerService.Companion.submitJob2(app, new TransformerJob(new SourceAudioInfo(id, "talk.wav", Uri.fromFile(recording)),
                new TransformRequest("trim-1", recording, 0), new TrimInfo(2000, 5000)));
        Intent poll = shadowOf(app).getNextStartedService();
        Robolectric.buildService(MediaTransformerService.class, poll).create().startCommand(0, 1);
        File[] trimmed = new File[1];
        EditorFiles.waitFor(() -> {
            File[] files = folder.listFiles((dir, name) -> name.endsWith(" - talk.wav"));
            trimmed[0] = files.length == 1 ? files[0] : null;
            return trimmed[0] != null && RecordingRepository.getInstance().findByPath(trimmed[0].getAbsolutePath()) != null;
        });

        assertNotNull(trimmed[0]);
        assertNotNull(RecordingRepository.getInstance().findByPath(trimmed[0].getAbsolutePath()));
        assertEquals("3.0 pcm_s16le", EditorFiles.probe(trimmed[0]));
    }
}
