/*
 * Records PCM audio from an AudioRecord into a WAV file, optionally scaling each 16-bit sample by
 * a gain and tracking the peak sample. The constructor sizes the hardware buffer and registers a
 * periodic-notification listener. prepare() opens the file, writes a 44-byte header with
 * placeholder sizes and allocates the read buffer, and start() begins capture on a high-priority
 * thread. Each notification reads one buffer, applies the gain and appends it to the file while
 * the state is RECORDING; stop() then patches the real sizes into the header. Calls must go
 * construct, setOutputFile, prepare, start, stop, and prepare, start or stop called in the wrong
 * state moves to ERROR.
 */
package com.ixvevex.asr.recorders;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.ixvevex.asr.AppHelper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * OldWavAudioRecorder class, Old
 * AudioRecorder wrapper class. It writes pcm wave data to a wav file.
 */
public class OldWavAudioRecorder implements BasicRecorder {
    private String tag = getClass().getName();
    /**
     * Milliseconds of audio per notification period; framePeriod is derived from it.
     */
    private static final int TIMER_INTERVAL = 120;

    private AudioRecord aRecorder = null;

    /**
     * Largest sample value seen since the last getMaxAmplitude() call; it starts at zero, so
     * negative samples never raise it.
     */
    private int cAmplitude = 0;
    private String fPath = null;
    private RecordingState state;

    // Writes audio data to the output file
    private RandomAccessFile fWriter;

    /**
     * Bytes of PCM written so far, used to patch the header in stop(); payloadSizeToReturn counts
     * the same bytes as a long for getLength().
     */
    private int payloadSize;
    private long payloadSizeToReturn;

    /**
     * Frames between listener notifications; it also sets the size of the read buffer in
     * prepare().
     */
    private int framePeriod;
    /**
     * Byte size passed to AudioRecord, twice the read buffer size unless raised to the platform
     * minimum.
     */
    private int bufferSize;
    private short nChannels;
    /**
     * Bits per sample; the header, the buffer sizes and the two-bytes-per-sample loop all assume
     * 16.
     */
    private short bSamples = 16;
    private byte[] buffer;

    // Sample rate, audio source, audio format (see AudioFormat)
    private int sRate, aSource, aFormat;

    // Channel configuration passed to the constructor (see AudioFormat)
    private int cConfig;

    /**
     * Gain applied to every sample read; 0 leaves samples untouched.
     */
    private int mGain = 0;

    public OldWavAudioRecorder(int audioSource, int sampleRate,
                               int channelConfig, int audioFormat) {
        try {
            // Any configuration other than CHANNEL_IN_MONO is treated as two channels.
            if (channelConfig == AudioFormat.CHANNEL_IN_MONO)
                nChannels = 1;
            else
                nChannels = 2;

            aSource = audioSource;
            sRate = sampleRate;
            aFormat = audioFormat;
            cConfig = channelConfig;

            // Example at 16000 Hz mono: framePeriod = 16000*120/1000 = 1920 frames and bufferSize
            // = 1920*2*16*1/8 = 7680 bytes.
            framePeriod = sampleRate * TIMER_INTERVAL / 1000;
            bufferSize = framePeriod * 2 * bSamples * nChannels / 8;
            // If the platform minimum is larger, say 8192 bytes in mono, bufferSize becomes 8192
            // and framePeriod 8192/4 = 2048 frames, so notifications come every 128 ms instead of
            // 120 at 16000 Hz.
            if (bufferSize < AudioRecord.getMinBufferSize(sampleRate,
                    channelConfig, audioFormat)) {
                // Check to make sure buffer size is not smaller than the smallest allowed one
                bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
                // Set frame period and timer interval accordingly
                framePeriod = bufferSize / (2 * bSamples * nChannels / 8);
                AppHelper.Log(tag, "Increasing buffer size to "+ Integer.toString(bufferSize));
            }

            aRecorder = new AudioRecord(audioSource, sampleRate, channelConfig,
                    audioFormat, bufferSize);
            // The throw lands in the catch below, which sets ERROR, so later prepare(), start()
            // and stop() calls all fail.
            if (aRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new Exception("AudioRecord initialization failed");
            }
            // Once recording runs, each block of framePeriod frames triggers
            // onPeriodicNotification.
            aRecorder.setRecordPositionUpdateListener(updateListener);
            aRecorder.setPositionNotificationPeriod(framePeriod);
            cAmplitude = 0;
            fPath = null;
            state = RecordingState.INITIALIZING;
        } catch (Exception e) {
            e.printStackTrace();
            state = RecordingState.ERROR;
        }
    }

    @Override
    public RecordingState getRecordingState() {
        return state;
    }

    // Updates the state of the recorder each time there is new PCM data ready
    // for use
    private AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener() {
        // Reads one buffer, then gains and measures each two-byte sample in place. Data is written
        // only in RECORDING, so while PAUSED audio is still read and its peak tracked, but it is
        // discarded.
        public void onPeriodicNotification(AudioRecord recorder) {
            aRecorder.read(buffer, 0, buffer.length); // Fill buffer with
            // available audio
            // Apply the gain to each sample and track the maximum amplitude.
            for (int i = 0; i < (buffer.length) / 2; i++) {
                short curSample = AppHelper.getShortFromByte(buffer[i * 2],
                        buffer[i * 2 + 1]);
                if (mGain != 0) {
                    // scale input by gain volume change
                    double scaledSample = curSample * Math.pow(10.0, mGain / 20.0);
                    if (scaledSample > Short.MAX_VALUE) {
                        scaledSample = Short.MAX_VALUE;
                    }
                    if (scaledSample < Short.MIN_VALUE) {
                        scaledSample = Short.MIN_VALUE;
                    }
                    // The clamped value fits a short, and writing it back into the buffer makes
                    // the gain reach the file.
                    curSample = (short) scaledSample;
                    final byte[] sampleBytes = AppHelper
                            .getByteFromShort(curSample);
                    buffer[i * 2] = sampleBytes[0];
                    buffer[i * 2 + 1] = sampleBytes[1];
                }
                // The peak is tracked whether or not gain is applied.
                if (curSample > cAmplitude) { // Check amplitude
                    cAmplitude = curSample;
                }
            }

            try {
                // Write the buffer to the disk
                if (state == RecordingState.RECORDING) {
                    fWriter.write(buffer);
                    payloadSize += buffer.length;
                    payloadSizeToReturn += buffer.length;
                }
            } catch (IOException e) {
                // A failed write ends the recording through stop(), which tries to patch the
                // header with the bytes written so far and closes the file.
                AppHelper
                        .Log(tag,
                                "Error occured in updateListener, recording is aborted");
                e.printStackTrace();
                stop();
            }
        }

        public void onMarkerReached(AudioRecord recorder) {
            // NOT USED
        }
    };

    @Override
    public void setOutputFile(String argPath) {
        try {
            // The path is accepted only before prepare(); in any other state the call is ignored.
            if (state == RecordingState.INITIALIZING) {
                fPath = argPath;
            }
        } catch (Exception e) {
            e.printStackTrace();
            state = RecordingState.ERROR;
        }
    }

    @Override
    public int getMaxAmplitude() {
        // Reading resets the peak, so each call reports the peak since the previous one; outside
        // RECORDING and PAUSED it returns 0 and keeps the stored value.
        if (state == RecordingState.RECORDING
                || state == RecordingState.PAUSED) {
            int result = cAmplitude;
            cAmplitude = 0;
            return result;
        } else {
            return 0;
        }
    }

    @Override
    public void prepare() {
        try {
            if (state == RecordingState.INITIALIZING) {
                // setOutputFile() must have been called first; without a path the recorder moves
                // to ERROR.
                if ((aRecorder.getState() == AudioRecord.STATE_INITIALIZED)
                        & (fPath != null)) {
                    // write file header
                    AppHelper.Log(tag, "Writing WAV header");

                    // RandomAccessFile is used so stop() can seek back into the header.
                    fWriter = new RandomAccessFile(fPath, "rw");

                    fWriter.setLength(0); // Set file length to 0, to prevent
                    // unexpected behavior in case the file
                    // already existed
                    fWriter.writeBytes("RIFF");
                    // Zero placeholder at offset 4, patched in stop(); the multi-byte fields that
                    // follow go through reverseBytes because RandomAccessFile writes big-endian
                    // while WAV fields are little-endian.
                    fWriter.writeInt(0); // Final file size not known yet, write
                    // 0
                    fWriter.writeBytes("WAVE");
                    fWriter.writeBytes("fmt ");
                    fWriter.writeInt(Integer.reverseBytes(16)); // Sub-chunk
                    // size, 16
                    // for PCM
                    fWriter.writeShort(Short.reverseBytes((short) 1)); // AudioFormat,
                    // 1 for
                    // PCM
                    fWriter.writeShort(Short.reverseBytes(nChannels));// Number
                    // of
                    // channels,
                    // 1
                    // for
                    // mono,
                    // 2
                    // for
                    // stereo
                    fWriter.writeInt(Integer.reverseBytes(sRate)); // Sample
                    // rate
                    fWriter.writeInt(Integer.reverseBytes(sRate * bSamples
                            * nChannels / 8)); // Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8
                    fWriter.writeShort(Short.reverseBytes((short) (nChannels
                            * bSamples / 8))); // Block align,
                    // NumberOfChannels*BitsPerSample/8
                    fWriter.writeShort(Short.reverseBytes(bSamples)); // Bits
                    // per
                    // sample
                    fWriter.writeBytes("data");
                    // Placeholder at offset 40; the header ends at byte 44, where the audio data
                    // starts.
                    fWriter.writeInt(0); // Data chunk size not known yet, write
                    // 0
                    AppHelper.Log(tag, "Getting buffer ");
                    // Holds one notification period: 1920 frames * 16/8 * 1 channel = 3840 bytes
                    // at 16000 Hz mono, half of bufferSize.
                    buffer = new byte[framePeriod * bSamples / 8 * nChannels];
                    state = RecordingState.READY;
                } else {
                    AppHelper.Log(tag,
                            "prepare() method called on uninitialized recorder");
                    state = RecordingState.ERROR;
                }
            } else {
                AppHelper.Log(tag, "prepare() method called on illegal state");
                // A prepare() in the wrong state releases the AudioRecord before moving to ERROR.
                release();
                state = RecordingState.ERROR;
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                AppHelper.Log(tag, e.getMessage());
            } else {
                AppHelper.Log(tag, "Unknown error occured in prepare()");
            }
            // The partly written file is closed but left on disk.
            if (fWriter != null) {
                try {
                    fWriter.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            state = RecordingState.ERROR;
        }
    }

    @Override
    public void release() {
        // An active recording is finished through stop() so its header is valid; a READY recorder
        // has written only the header, so that file is closed and deleted. The state itself is not
        // changed here.
        if (state == RecordingState.RECORDING
                || state == RecordingState.PAUSED) {
            stop();
        } else {
            if (state == RecordingState.READY) {
                try {
                    fWriter.close(); // Remove prepared file
                } catch (IOException e) {
                    e.printStackTrace();
                }
                (new File(fPath)).delete();
            }
        }
        // A released AudioRecord cannot record again; reset() builds a new one.
        if (aRecorder != null) {
            aRecorder.release();
        }
    }

    @Override
    public void reset() {
        try {
            // reset() does nothing in ERROR.
            if (state != RecordingState.ERROR) {
                release();
                fPath = null; // Reset file path
                cAmplitude = 0; // Reset amplitude
                // Rebuilt with the parameters and sizes stored by the constructor; its
                // initialization is not checked here, but prepare() moves to ERROR if getState()
                // is not STATE_INITIALIZED.
                aRecorder = new AudioRecord(aSource, sRate, cConfig, aFormat,
                        bufferSize);
                aRecorder.setRecordPositionUpdateListener(updateListener);
                aRecorder.setPositionNotificationPeriod(framePeriod);
                state = RecordingState.INITIALIZING;
            }
        } catch (Exception e) {
            AppHelper.Log(tag, e.getMessage());
            e.printStackTrace();
            state = RecordingState.ERROR;
        }
    }

    @Override
    public long getLength() {
        return payloadSizeToReturn;
    }

    @Override
    public void start() {
        // Both byte counters restart at zero for each recording.
        if (state == RecordingState.READY) {
            payloadSize = 0;
            payloadSizeToReturn = 0;
            // startRecording() and the initial read run on a new thread at urgent-audio priority,
            // so start() returns without waiting for the hardware.
            new Thread() {
                public void run() {
                    android.os.Process
                            .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    AppHelper.Log(tag, "Starting recording");
                    aRecorder.startRecording();
                    AppHelper.Log(tag, "Reading initial audio from hardware");
                    aRecorder.read(buffer, 0, buffer.length);
                }
            }.start();
            // The state is set on the caller's thread, possibly before the capture thread has run,
            // so isRecording() is true at once.
            state = RecordingState.RECORDING;
        } else {
            AppHelper.Log(tag, "start() called on illegal state");
            state = RecordingState.ERROR;
        }
    }

    @Override
    public void stop() {
        if (state == RecordingState.RECORDING
                || state == RecordingState.PAUSED) {
            aRecorder.stop();

            try {
                // Example: with 3840 bytes of payload, offset 4 gets 36 + 3840 = 3876 and offset
                // 40 gets 3840, both little-endian.
                fWriter.seek(4); // Write final file size
                fWriter.writeInt(Integer.reverseBytes(36 + payloadSize));

                fWriter.seek(40); // Write final data chunk size
                fWriter.writeInt(Integer.reverseBytes(payloadSize));

                fWriter.close(); // Close file handler
                state = RecordingState.STOPPED;
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    fWriter.close();
                } catch (IOException ce) {
                    ce.printStackTrace();
                }
                state = RecordingState.ERROR;
            }
        } else {
            AppHelper.Log(tag, "stop() called on illegal state");
            state = RecordingState.ERROR;
        }
    }

    @Override
    public void resume() { // just to put recorder in recording state
        // Only the state changes; capture keeps running and the listener starts writing buffers
        // again. No state check is made.
        state = RecordingState.RECORDING;
    }

    @Override
    public void pause() {// just to put recorder in paused state
        // Only the state changes; the AudioRecord keeps running and the listener discards buffers
        // until resume().
        state = RecordingState.PAUSED;
    }

    @Override
    public boolean isRecording() {
        return state == RecordingState.RECORDING;
    }

    @Override
    public void setGain(int gain) {
        // Takes effect from the next notification; 0 turns scaling off.
        mGain = gain;
    }

    @Override
    public void start(int audioSource, int sampleRate, int channelConfig,
            int audioFormat, int bitrate) {

    }

    @Override
    public void start(int audioSource, int sampleRate, int channelConfig,
            int audioFormat, float quality) {

    }
}
