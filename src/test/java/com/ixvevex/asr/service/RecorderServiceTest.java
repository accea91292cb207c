package com.ixvevex.asr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.room.AppDatabase;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** The recorder service as its actions start it, with the microphone fed a 440 Hz tone. */
@RunWith(RobolectricTestRunner.class)
public class RecorderServiceTest {

    static final String RECORD = "com.ixvevex.asr.widget.RecordWidget.RECORD";
    static final String STOP = "com.ixvevex.asr.Notification.Action.STOP";
    static final int RATE = 44100;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** 440 Hz at a quarter of full scale, 16-bit mono, for as many samples as it is given. */
    static class Tone implements ShadowAudioRecord.AudioRecordSource {
        long next;
        long left = Long.MAX_VALUE;

        synchronized short sample() {
            left--;
            return (short) (8192 * Math.sin(2 * Math.PI * 440 * next++ / RATE));
        }

        @Override
        public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            int n = (int) Math.min(size / 2, left);
            for (int i = 0; i < n; i++) {
                short s = sample();
                data[offset + 2 * i] = (byte) s;
                data[offset + 2 * i + 1] = (byte) (s >> 8);
            }
            return n * 2;
        }

        @Override
        public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
            int n = (int) Math.min(size, left);
            for (int i = 0; i < n; i++) {
                data[offset + i] = sample();
            }
            return n;
        }
    }

    final Tone tone = new Tone();

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        ShadowAudioRecord.setSource(tone);
        AppSettings.getInstance().putString(AppSettings.SettingKey.RECORDING_FOLDER, folder.getRoot().getAbsolutePath());
    }

    @After
    public void tearDown() {
        AppDatabase.getInstance(App.getContext()).close();
        AppDatabase.instance = null;
    }

    ServiceController<RecorderService> record(String format) {
        AppSettings.getInstance().putString(AppSettings.SettingKey.RECORDING_FORMAT, format);
        return Robolectric.buildService(RecorderService.class, new Intent(RECORD)).create().startCommand(0, 1);
    }

    void stop(ServiceController<RecorderService> service) {
        service.withIntent(new Intent(STOP)).startCommand(0, 2);
    }

    static Object field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    File recordedFile() {
        File[] files = folder.getRoot().listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    long rows() {
        return AppDatabase.getInstance(App.getContext()).getOpenHelper().getReadableDatabase()
                .compileStatement("SELECT COUNT(*) FROM RecordingFiles").simpleQueryForLong();
    }

    /** Tone frequency from the zero crossings of 16-bit samples. */
    static double frequency(short[] samples) {
        int crossings = 0;
        for (int i = 1; i < samples.length; i++) {
            if ((samples[i - 1] < 0) != (samples[i] < 0)) {
                crossings++;
            }
        }
        return crossings / 2.0 / samples.length * RATE;
    }

    @Test
    public void recordsTwoSecondsOfTheMicrophoneToAWavFileAndSavesIt() throws Exception {
        ServiceController<RecorderService> service = record("WAV");
        RecorderService recorderService = service.get();
        assertTrue(recorderService.getRecordingSession().isRecording());
        // The device calls the recorder back every period with new audio: done here as the native side does.
        AudioRecord audioRecord = (AudioRecord) field(field(recorderService.recorder, "recorder"), "aRecorder");
        while (recorderService.getRecordingLength() < 2L * RATE * 2) {
            ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(audioRecord)), ClassParameter.from(int.class, 3),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
            shadowOf(Looper.getMainLooper()).idle();
        }
        stop(service);

        File file = recordedFile();
        assertTrue(file.getName().endsWith(".wav"));
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4, "US-ASCII"));
        assertEquals(file.length() - 8, wav.getInt(4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8, "US-ASCII"));
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(RATE, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals(file.length() - 44, wav.getInt(40));
        double seconds = wav.getInt(40) / (RATE * 2.0);
        assertTrue(seconds + " s", seconds >= 2 && seconds < 2.2);
        short[] samples = new short[wav.getInt(40) / 2];
        wav.position(44);
        wav.asShortBuffer().get(samples);
        assertEquals(440, frequency(samples), 5);

        RecordingFile row = RecordingRepository.getInstance().findByPath(file.getAbsolutePath());
        assertNotNull(row);
        assertEquals("WAV", row.format);
        assertEquals(file.length(), row.getSize());
        assertEquals(1, rows());
        assertFalse(recorderService.getRecordingSession().isRecording());
    }

    @Test
    public void stopWithNothingRecordingSavesNothing() {
        ServiceController<RecorderService> service = Robolectric.buildService(RecorderService.class).create();
        stop(service);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals(0, rows());
        assertEquals(0, folder.getRoot().listFiles().length);
    }
}
