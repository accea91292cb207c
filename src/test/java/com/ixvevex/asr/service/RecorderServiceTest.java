package com.ixvevex.asr.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppSettings;
import com.ixvevex.asr.EditorFiles;
import com.ixvevex.asr.room.AppDatabase;
import com.ixvevex.asr.room.entities.RecordingFile;
import com.ixvevex.asr.room.repository.RecordingRepository;
import com.ixvevex.ffmpeg.FFmpegRunner;

import de.sciss.jump3r.lowlevel.LameDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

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

        @Override
        public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
            byte[] data = new byte[size];
            int n = readInByteArray(data, 0, size, blocking);
            buffer.duplicate().put(data, 0, n);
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
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        assertFalse(recorderService.getRecordingSession().isRecording());
    }

    @Test
    public void aRingingCallStopsTheRecordingOnlyWhenStopOnCallIsOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        ServiceController<RecorderService> service = record("AAC");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(service.get().getRecordingSession().isRecording());

        AppSettings.getInstance().putBoolean(AppSettings.SettingKey.STOP_ON_CALL, true);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(service.get().getRecordingSession().isRecording());
        assertEquals(1, rows());
    }

    @Test
    public void stopWithNothingRecordingSavesNothing() {
        ServiceController<RecorderService> service = Robolectric.buildService(RecorderService.class).create();
        stop(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, rows());
        assertEquals(0, folder.getRoot().listFiles().length);
    }

    @Test
    public void recordsAacThroughMediaRecorderAndSavesIt() {
        // with "record from Bluetooth" on, the headset's microphone is turned on for the recording
        App.getAppSettings().saveSettingBoolean("RECORD_FROM_BLUETOOTH", true);
        AudioManager audioManager = (AudioManager) App.getContext().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audioManager).setIsBluetoothScoAvailableOffCall(true);
        ServiceController<RecorderService> service = record("AAC");
        assertTrue(audioManager.isBluetoothScoOn());
        MediaRecorder mediaRecorder = (MediaRecorder) field(field(service.get().recorder, "recorder"), "mRecorder");
        ShadowMediaRecorder shadow = shadowOf(mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadow.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.HE_AAC, shadow.getAudioEncoder());
        assertEquals(RATE, shadow.getAudioSamplingRate());
        assertEquals(64000, shadow.getAudioEncodingBitRate());
        String path = shadow.getOutputPath();
        assertTrue(path, path.startsWith(folder.getRoot().getAbsolutePath()) && path.endsWith(".aac"));

        stop(service);
        assertFalse(audioManager.isBluetoothScoOn());
        assertEquals(0, rows());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("AAC", RecordingRepository.getInstance().findByPath(path).format);
        assertEquals(1, rows());
    }

    @Test
    public void recordsTwoSecondsToMp3AndSavesIt() throws Exception {
        tone.left = 2 * RATE;
        ServiceController<RecorderService> service = record("MP3");
        // The recorder encodes on its own thread: wait until it has encoded all of the tone, and after
        // the stop until it has finished the file (the ID3v1 tag comes last).
        long end = System.currentTimeMillis() + 20000;
        long length = -1;
        while ((tone.left > 0 || length != service.get().getRecordingLength()) && System.currentTimeMillis() < end) {
            length = service.get().getRecordingLength();
            Thread.sleep(300);
        }
        stop(service);
        File file = recordedFile();
        byte[] mp3 = Files.readAllBytes(file.toPath());
        while (!new String(mp3, Math.max(0, mp3.length - 128), Math.min(3, mp3.length), "US-ASCII").equals("TAG") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            mp3 = Files.readAllBytes(file.toPath());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("TAGASR Recording", new String(mp3, mp3.length - 128, 16, "US-ASCII"));
        int frames = 0;
        int pos = 0;
        while (pos + 4 <= mp3.length && (mp3[pos] & 0xff) == 0xff && (mp3[pos + 1] & 0xe0) == 0xe0) {
            int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
            int bitrate = kbps[(mp3[pos + 2] & 0xf0) >> 4];
            pos += 144000 * bitrate / RATE + ((mp3[pos + 2] & 0x02) >> 1);
            frames++;
        }
        double seconds = frames * 1152.0 / RATE;
        assertTrue(seconds + " s", seconds >= 2 && seconds < 2.2);
        LameDecoder decoder = new LameDecoder(file.getAbsolutePath());
        ByteBuffer pcm = ByteBuffer.allocate(1152 * 4).order(ByteOrder.LITTLE_ENDIAN);
        short[] decoded = new short[1152 * 40];
        for (int frame = 0; frame < 40; frame++) {
            decoder.decode(pcm, true);
            pcm.asShortBuffer().get(decoded, frame * 1152, 1152);
        }
        decoder.close();
        assertEquals(440, frequency(java.util.Arrays.copyOfRange(decoded, 1152 * 10, decoded.length)), 5);
        assertEquals("MP3", RecordingRepository.getInstance().findByPath(file.getAbsolutePath()).format);
        assertEquals(1, rows());
    }

    @Test
    public void recordsThreeSecondsToOggVorbisAndSavesIt() throws Exception {
        ServiceController<RecorderService> service = record("OGG");
        // The encoder runs on its own thread; STOP comes while it records, and the file keeps all it read.
        long end = System.currentTimeMillis() + 20000;
        while (tone.next < 3 * RATE && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        stop(service);
        long recorded = tone.next;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        File file = recordedFile();
        byte[] ogg = Files.readAllBytes(file.toPath());
        assertEquals("OggS", new String(ogg, 0, 4, "US-ASCII"));
        assertEquals("end of stream", 4, ogg[new String(ogg, "ISO-8859-1").lastIndexOf("OggS") + 5] & 4);
        assertTrue(EditorFiles.probe(file).endsWith(" vorbis"));
        short[] samples = decode(file);
        assertEquals(recorded, samples.length, RATE / 100);
        assertEquals(440, frequency(samples), 5);
        assertEquals("OGG", RecordingRepository.getInstance().findByPath(file.getAbsolutePath()).format);
    }

    /** The file's sound as 16-bit mono samples, decoded by ffmpeg. */
    static short[] decode(File file) throws Exception {
        Process decoder = FFmpegRunner.command("-i", file.getAbsolutePath(), "-f", "s16le", "-ac", "1", "pipe:1")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteBuffer pcm = ByteBuffer.wrap(decoder.getInputStream().readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        short[] samples = new short[pcm.capacity() / 2];
        pcm.asShortBuffer().get(samples);
        return samples;
    }

    @Test
    public void recordsTwoSecondsToFlacAndSavesIt() throws Exception {
        tone.left = 2 * RATE;
        ServiceController<RecorderService> service = record("FLAC");
        Object flac = field(service.get().recorder, "recorder");
        long end = System.currentTimeMillis() + 20000;
        while ((long) field(flac, "payloadSize") < 4 * RATE && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        stop(service);
        // The capture thread flushes the encoder and closes the file after the stop.
        while (field(flac, "mEncoder") != null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        File file = recordedFile();
        assertEquals("fLaC", new String(Files.readAllBytes(file.toPath()), 0, 4, "US-ASCII"));
        short[] samples = decode(file);
        assertEquals(2 * RATE, samples.length);
        assertEquals(440, frequency(samples), 5);
        assertEquals("FLAC", RecordingRepository.getInstance().findByPath(file.getAbsolutePath()).format);
    }

    @Test
    public void aRecordingStoppedAsSoonAsItStartsLetsGoOfTheMicrophone() throws Exception {
        for (String format : new String[]{"FLAC", "MP3"}) {
            stop(record(format));
            Thread.sleep(1000);
            long read = tone.next;
            Thread.sleep(500);
            assertEquals(format, read, tone.next);
        }
    }

    @Test
    public void theDelayedSaveKeepsTheStoppedRecordingWhenTheNextOneHasStarted() {
        ServiceController<RecorderService> service = record("AAC");
        String first = service.get().getRecordingSession().getFile().getAbsolutePath();
        stop(service);
        AppSettings.getInstance().putString(AppSettings.SettingKey.RECORDING_FORMAT, "AMR");
        service.withIntent(new Intent(RECORD)).startCommand(0, 3);
        assertTrue(service.get().getRecordingSession().isRecording());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(RecordingRepository.getInstance().findByPath(first));
        assertEquals(1, rows());
    }

    static String actions(RecorderService service) {
        StringBuilder titles = new StringBuilder();
        for (Notification.Action action : shadowOf(service).getLastForegroundNotification().actions) {
            titles.append(action.title).append(' ');
        }
        return titles.toString().trim();
    }

    @Test
    public void theNotificationStopsPausesAndResumes() {
        ServiceController<RecorderService> service = record("WAV");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Stop Pause", actions(service.get()));
        service.withIntent(new Intent("com.ixvevex.asr.Notification.Action.PAUSE")).startCommand(0, 2);
        assertTrue(service.get().getRecordingSession().isPaused());
        assertEquals("Stop Resume", actions(service.get()));
        service.withIntent(new Intent("com.ixvevex.asr.Notification.Action.RESUME")).startCommand(0, 3);
        assertTrue(service.get().getRecordingSession().isRecording());
        stop(service);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(1, rows());
        // Once the recording is finished a pause is ignored.
        service.withIntent(new Intent("com.ixvevex.asr.Notification.Action.PAUSE")).startCommand(0, 4);
        assertTrue(service.get().getRecordingSession().isIdle());
    }

    @Test
    public void whilePausedTheWidgetsRecordKeepsTheRecordingAndTheShortcutStopsAndSavesIt() {
        ServiceController<RecorderService> service = record("WAV");
        service.withIntent(new Intent("com.ixvevex.asr.Notification.Action.PAUSE")).startCommand(0, 2);
        service.withIntent(new Intent(RECORD)).startCommand(0, 3);
        assertTrue(service.get().getRecordingSession().isPaused());
        service.withIntent(new Intent("com.ixvevex.asr.shortcut.PINNED_RECORD_COMMAND")).startCommand(0, 4);
        assertTrue(service.get().getRecordingSession().isIdle());
        assertEquals(1, rows());
    }

    @Test
    public void withSkipSilenceTheNotificationsResumeAfterASilenceSavesTheRecordingAndLeavesNoNotification() {
        AppSettings.getInstance().putBoolean(AppSettings.SettingKey.SKIP_SILENCE, true);
        ServiceController<RecorderService> service = record("WAV");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Stop Resume", actions(service.get()));
        service.withIntent(new Intent("com.ixvevex.asr.Notification.Action.RESUME")).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(service.get().getRecordingSession().isIdle());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(1, rows());
    }
}
