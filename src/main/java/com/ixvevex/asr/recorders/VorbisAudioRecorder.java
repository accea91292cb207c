package com.ixvevex.asr.recorders;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppHelper;
import com.ixvevex.nativelibs.VorbisEncodeException;
import com.ixvevex.nativelibs.VorbisEncodeFeed;
import com.ixvevex.nativelibs.VorbisEncoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Records PCM from an AudioRecord, applies gain and tracks peak amplitude, and feeds it to the
 * native Vorbis encoder on a background thread. The state becomes RECORDING in startRecording(),
 * before the encoding thread runs; stop() and I/O errors return it to STOPPED.
 */
public class VorbisAudioRecorder implements BasicRecorder {
    private int mGain = 0, cAmplitude = 0;
    /**
     * The tag used for this class
     */
    private String tag = this.getClass().getName();
    private AudioRecord audioRecorder;
    /**
     * The current state of the recording
     */
    private final AtomicReference<RecordingState> currentState = new AtomicReference<RecordingState>(RecordingState.STOPPED);
    /**
     * The object that is feeding in data to the encoder
     */
    private final VorbisEncodeFeed encodeFeed;
    /**
     * The reported payload size
     */
    private volatile long payloadSize;
    /**
     * The thread running the encoder
     */
    private Thread encodingThread;

    /**
     * Creates a new INSTANCE of an OggVorbis recorder. A Feed to the encoder to pass PCM data to the encoder must be provided.
     *
     * @param encodeFeed the object that is the feed for the data for the encoder
     */
    public VorbisAudioRecorder(VorbisEncodeFeed encodeFeed) {
        if (encodeFeed == null) {
            throw new IllegalArgumentException("Encode feed must not be null.");
        }
        this.encodeFeed = encodeFeed;
    }

    /**
     * Creates a new INSTANCE of an OggVorbis recorder. A File that the encoded data will be saved to must be provided.
     *
     * @param fileToSaveTo the file to save encoded results to
     */
    public VorbisAudioRecorder(File fileToSaveTo) {
        AppHelper.Log(tag, "Creating  OGG recorder");

        if (fileToSaveTo == null) {
            throw new IllegalArgumentException("File to play must not be null.");
        }
        // An existing file is only marked for deletion when the VM exits. Opening the stream in
        // start() overwrites it anyway.
        if (fileToSaveTo.exists())
            fileToSaveTo.deleteOnExit();

        this.encodeFeed = new FileEncodeFeed(fileToSaveTo);
    }

    /**
     * Calls made while recording or paused are ignored. A new AudioRecord is built on every start
     * because stop() releases the previous one.
     */
    public synchronized void startRecording(int mSource, int sampleRate, int channels, int audioEncoding, float quality) {
        if (isStopped()) {
            int channelMode, minRecordBuffer;

            if (sampleRate <= 0) {
                throw new IllegalArgumentException("Invalid sample rate, must be above 0");
            } else if (quality < -0.1f || quality > 1.0f) {
                throw new IllegalArgumentException("Quality must be between -0.1 and 1.0");
            }

            //Get channel mode
            if (channels == AudioFormat.CHANNEL_IN_STEREO) {
                // A stereo input maps to 2 encoder channels. Every other channel mask is encoded as mono.
                channelMode = 2;
            } else {
                channelMode = 1;
            }

            // Compute minimum required buffer size and record with twice that size.
            minRecordBuffer = AudioRecord.getMinBufferSize(sampleRate, channels, audioEncoding);
            try {
                // Double the minimum buffer gives more room before samples are lost when the
                // encoder thread falls behind.
                audioRecorder = new AudioRecord(mSource, sampleRate, channels, audioEncoding, minRecordBuffer * 2);
            } catch (Exception ex) {
                // Fall back to 44100 Hz mono 16-bit PCM
                int fallbackBuffer = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // The settings saved below make later sessions ask for these values.
                audioRecorder = new AudioRecord(mSource, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, fallbackBuffer);
                sampleRate = 44100;
                channelMode = 1;

                ex.printStackTrace();
                AppHelper.Log(tag, "Audio Recorder failed with minBufferSize*2");
                App.getAppSettings().saveSettingString("SAMPLERATE", "44100");
                App.getAppSettings().saveSettingInt("MAX_AUDIO_CHANNEL", AudioFormat.CHANNEL_IN_MONO);

            }

            // Start running the encode on its own thread
            payloadSize = 0;
            currentState.set(RecordingState.RECORDING);
            encodingThread = new Thread(new AsyncEncoding(sampleRate, channelMode, quality));
            encodingThread.start();
        }
    }

    @Override
    public void stop() {
        // This delegates to the feed, which owns the state change, stream closing and recorder
        // release. Not synchronized: the feed waits for the encoding thread, whose reads take the lock.
        encodeFeed.stop();
    }

    //#############################################
    //#  Statuses
    //#############################################

    /**
     * Returns true if the recorder is currently recording
     *
     * @return true if the recorder is currently recording
     */
    @Override
    public synchronized boolean isRecording() {
        return currentState.get() == RecordingState.RECORDING;
    }

    /**
     * Returns true if the recorder is stopped. False otherwise
     *
     * @return true if the recorder is stopped. False otherwise
     */
    public synchronized boolean isStopped() {
        return currentState.get() == RecordingState.STOPPED;
    }

    /**
     * Returns true if the recorder is paused. False otherwise
     *
     * @return true if the recorder is paused. False otherwise
     */
    public synchronized boolean isPaused() {
        return currentState.get() == RecordingState.PAUSED;
    }

    @Override
    public RecordingState getRecordingState() {
        return currentState.get();
    }

    //#############################################
    //#  Executing the encoding
    //#############################################

    /**
     * Runnable class that handles encoding on a background thread
     */
    private class AsyncEncoding implements Runnable {
        /**
         * The sample rate for the encoder
         */
        private final long sampleRate;

        /**
         * The number of channels for the encoder
         */
        private final long numberOfchannels;

        /**
         * The quality used for the encoder
         */
        private final float quality;

        /**
         * Creates a new asynchronous encoding process
         *
         * @param sampleRate       the encoding sample rate
         * @param numberOfchannels the number of channels to be used in encoding
         * @param quality          the quality used in encoding
         */
        public AsyncEncoding(long sampleRate, long numberOfchannels, float quality) {
            super();
            this.sampleRate = sampleRate;
            this.numberOfchannels = numberOfchannels;
            this.quality = quality;
        }

        /**
         * Runs this object's encoder
         */
        @Override
        public void run() {
            try {
                int result = VorbisEncoder.startEncoding(sampleRate, numberOfchannels, quality, encodeFeed);
                if (result == 0) {
                    AppHelper.Log(tag, "Encoder successfully finished");
                }
            } catch (VorbisEncodeException ex) {
                switch (ex.getErrorCode()) {
                    //The native encoder could not be initialized
                    case -44:
                        AppHelper.Log(tag, "There was an error initializing the native encoder");
                        break;
                    default:
                        AppHelper.Log(tag, "Native encoder failed with error code " + ex.getErrorCode());
                        break;
                }
                encodeFeed.stop();
            }
        }
    }

    /**
     * A prewrapped FeedEncode that reads PCM data from the AudioRecord, writes the encoded result to a file and
     * supports pausing, starting and stopping. This is the FeedEncode that will be used when a file is passed to this encoder.
     */
    private class FileEncodeFeed implements VorbisEncodeFeed {
        /**
         * The output stream to write the encoded results to
         */
        private OutputStream outputStream;

        /**
         * The file we save the encoded results to
         */
        private final File fileToSaveTo;


        public FileEncodeFeed(File fileToSaveTo) {
            super();

            if (fileToSaveTo == null) {
                throw new IllegalArgumentException("File to save to must not be null");
            }
            this.fileToSaveTo = fileToSaveTo;
        }

        @Override
        public long readPCMData(byte[] data, int length) {

            // Stays 0 when stopped or when read() reports an error.
            long encodedBytes = 0L;

            if (!isStopped()) {
                int res = audioRecorder.read(data, 0, length);

                switch (res) {
                    case AudioRecord.ERROR_INVALID_OPERATION:
                        AppHelper.Log(tag, "Invalid operation on AudioRecord object");
                        break;
                    case AudioRecord.ERROR_BAD_VALUE:
                        AppHelper.Log(tag, "Invalid value returned from audio recorder");
                        break;
                    case AudioRecord.ERROR:
                        break;
                    default:
                        //Check gain and amplitude
                        short curSample;
                        // Each pair of bytes is one 16-bit sample. Gain is in decibels, so the
                        // factor is 10^(gain/20). For example, gain 6 gives about 1.995, and
                        // sample 20000 becomes about 39905, which is clamped to 32767. Without the
                        // clamp, the short cast would wrap to a negative value.
                        for (int i = 0; i < (res / 2); i++) {
                            curSample = AppHelper.getShortFromByte(data[i * 2], data[(i * 2) + 1]);

                            if (mGain != 0) {
                                double gained = curSample * Math.pow(10.0, mGain / 20.0);
                                if (gained > Short.MAX_VALUE) {
                                    gained = Short.MAX_VALUE;
                                }
                                if (gained < Short.MIN_VALUE) {
                                    gained = Short.MIN_VALUE;
                                }
                                curSample = (short) gained;

                                byte[] sampleBytes = AppHelper.getByteFromShort(curSample);
                                data[i * 2] = sampleBytes[0];
                                data[i * 2 + 1] = sampleBytes[1];
                            }
                            // Only the positive peak is tracked, so a negative-only signal leaves
                            // the amplitude at 0.
                            if (curSample > cAmplitude) {
                                cAmplitude = curSample;
                            }
                        }
                        // While paused, audio is still read from the recorder and gain is still
                        // applied, but -1 is returned instead of the byte count.
                        if (!isPaused()) {
                            encodedBytes = res;
                        } else {
                            encodedBytes = -1L;
                        }
                }

            }

            return encodedBytes;
        }

        @Override
        public int writeVorbisData(byte[] data, int length) {
            int writtenBytes = 0;
            // Writes before start() opens the stream, or after stop() clears it, are dropped and
            // report 0 bytes.
            if (data != null && length > 0 && outputStream != null) {
                try {
                    outputStream.write(data, 0, length);
                    writtenBytes = length;
                    payloadSize += length;
                } catch (IOException e) {
                    AppHelper.Log(tag, "Failed to write data to file, stopping recording");
                    // This resolves to the feed's own stop(), which closes the file and releases
                    // the recorder.
                    stop();
                }
            }

            return writtenBytes;
        }

        @Override
        public void stop() {
            AppHelper.Log(tag, "Stop called");
            // Stopping is a no-op unless the recorder is recording or paused, so repeated calls
            // are harmless.
            if (VorbisAudioRecorder.this.isRecording() || currentState.get() == RecordingState.PAUSED) {
                //Mark as stopped
                currentState.set(RecordingState.STOPPED);
                // Reads now end the stream: the encoding thread writes its last pages before the file is closed.
                Thread encoder = encodingThread;
                if (encoder != null && encoder != Thread.currentThread()) {
                    try {
                        encoder.join();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }

                AppHelper.Log(tag, "Stopped. Closing file");
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        AppHelper.Log(tag, "Failed to close output stream");
                    }
                    // Clearing the stream makes later writes no-ops and lets the next start() open
                    // a fresh one.
                    outputStream = null;
                }


                AppHelper.Log(tag, "Stopped. Stopping AudioRecorder");
                if (audioRecorder != null) {
                    try {
                        audioRecorder.stop();
                        // A released AudioRecord cannot be restarted, so startRecording builds a
                        // new one.
                        audioRecorder.release();
                    } catch (Exception ex) {
                        ex.printStackTrace();

                    }
                }

            }
        }

        @Override
        public void start() {
            // A stop() that came before the encoding thread got here leaves the recorder unstarted.
            if (!isStopped()) {
                try {
                    audioRecorder.startRecording();
                    // If the file cannot be opened, the feed is stopped and the state returns to
                    // STOPPED.
                    if (outputStream == null) {
                        try {
                            outputStream = new BufferedOutputStream(new FileOutputStream(this.fileToSaveTo));
                        } catch (FileNotFoundException e) {
                            AppHelper.Log(tag, "Failed to write to file");
                            stop();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }


    @Override
    public void setOutputFile(String argPath) {
        // ignore the output file since its set through the  ofstream
    }

    @Override
    public int getMaxAmplitude() {
        int amp = 0;

        // Reading the peak resets it, so each call reports the maximum since the previous call. It
        // returns 0 when stopped.
        if (currentState.get() == RecordingState.RECORDING || currentState.get() == RecordingState.PAUSED) {
            amp = cAmplitude;
            cAmplitude = 0;
        }

        return amp;
    }

    @Override
    public void prepare() {
        // ignore- the ofstream takes care of this
    }

    @Override
    public void release() {
        // ignore- the ofstream takes care of this
    }

    @Override
    public void reset() {
    }

    @Override
    public long getLength() {
        return payloadSize;
    }

    @Override
    public void start() {
    }

    @Override
    public void start(int source, int sampleRate, int channels, int encoding, int bitrate) {

    }

    @Override
    public void start(int source, int sampleRate, int channels, int encoding, float quality) {
        this.startRecording(source, sampleRate, channels, encoding, quality);
    }

    @Override
    public void resume() {
        // Only the state changes here. readPCMData resumes returning byte counts on its next call.
        currentState.set(RecordingState.RECORDING);

    }

    @Override
    public void pause() {
        // Recording continues while paused. Only the value returned by readPCMData changes.
        currentState.set(RecordingState.PAUSED);

    }

    @Override
    public void setGain(int gain) {
        mGain = gain;
    }


}
