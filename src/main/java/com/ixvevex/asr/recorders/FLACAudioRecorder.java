/*
 * Captures raw PCM from AudioRecord on a background thread and streams it into a FLAC encoder that
 * writes to the path given to setOutputFile. start() sets the shared volatile state to RECORDING
 * and launches the thread; pause(), resume() and stop() only change that state, which the capture
 * loop checks on every read. While PAUSED the loop keeps reading and metering but skips encoding,
 * and any other state ends the loop, after which the thread tears down the recorder and encoder
 * and settles on STOPPED. The peak meter cAmplitude is written by the thread and read-and-cleared
 * by getMaxAmplitude.
 */
package com.ixvevex.asr.recorders;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.ixvevex.asr.AppHelper;
import com.ixvevex.nativelibs.FLACStreamEncoder;

import java.io.IOException;
import java.nio.ByteBuffer;

public class FLACAudioRecorder implements BasicRecorder {
    private String tag = this.getClass().getName();
    private FLACStreamEncoder mEncoder;


    private AudioRecord aRecorder;
    private String mPath;

    /**
     * Highest positive sample seen since the last getMaxAmplitude call; negative peaks never raise
     * it.
     */
    private int cAmplitude = 0;
    /**
     * Running total of the values returned by the encoder's write calls, reported by getLength.
     */
    private long payloadSize;

    private int mChannelConfig;
    private int mSampleRate;
    private int aSource;
    private int aFormat;
    private int mFlacQuality;
    /**
     * Gain in decibels applied to each sample before encoding; 0 skips scaling entirely.
     */
    private int mGain = 0;
    private volatile RecordingState state;

    public FLACAudioRecorder(int audioSource, int sampleRate, int channelConfig, int audioFormat, int flacQuality) {
        AppHelper.Log(tag, "Creating  FLAC recorder");
        mSampleRate = sampleRate;
        cAmplitude = 0;
        payloadSize = 0;
        aFormat = audioFormat;
        aSource = audioSource;
        mChannelConfig = channelConfig;
        mFlacQuality = flacQuality;
    }

    public void start() {
        AppHelper.Log(tag, "Start recording");

        // A second start while RECORDING is ignored, so a running capture thread is not
        // duplicated.
        if (state == RecordingState.RECORDING) {
            AppHelper.Log(tag, "Already recording return");
        } else {

            final Thread thread = new Thread() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    try {
                        // Doubling the platform minimum gives the reads extra room; an error code
                        // from getMinBufferSize is negative and stays negative when doubled, so it
                        // falls through to the else branch below.
                        int minBufferSize = 2 * AudioRecord.getMinBufferSize(mSampleRate, mChannelConfig, aFormat);
                        if (minBufferSize > 0) {
                            AppHelper.Log(tag, "minBufferSize: " + AppHelper.humanReadableByteCount(minBufferSize, true));
                            // Only the two stereo masks count as two channels; every other channel
                            // config is encoded as mono.
                            int nChannels = 1; // mono
                            if (mChannelConfig == AudioFormat.CHANNEL_OUT_STEREO
                                    || mChannelConfig == AudioFormat.CHANNEL_IN_STEREO) {
                                nChannels = 2; // stereo
                            }

                            int sampleSizeInBits = 16; // 16 bit
                            if (aFormat == AudioFormat.ENCODING_PCM_8BIT) {
                                sampleSizeInBits = 8; // 8 bit
                            }
                            aRecorder = new AudioRecord(aSource, mSampleRate, mChannelConfig, aFormat, minBufferSize);
                            // The encoder opens mPath here, so setOutputFile must have been called
                            // before start.
                            mEncoder = new FLACStreamEncoder(mPath, mSampleRate, nChannels, sampleSizeInBits,
                                    mFlacQuality);
                            aRecorder.startRecording();

                            ByteBuffer buffer = ByteBuffer.allocateDirect(minBufferSize);
                            AppHelper.Log(tag, "buffer " + buffer.capacity());
                            // PAUSED keeps the loop alive so the recorder keeps draining and the
                            // meter keeps updating; stop() or any other state ends it.
                            while (state == RecordingState.RECORDING || state == RecordingState.PAUSED) {

                                int result = aRecorder.read(buffer, minBufferSize);

                                byte[] barray = new byte[buffer.remaining()];
                                // Walks the buffer as consecutive byte pairs, one 16-bit sample
                                // per pair; the indexed get and put calls do not move the buffer
                                // position.
                                for (int i = 0; i < barray.length / 2; i++) {
                                    short curSample = AppHelper.getShortFromByte(buffer.get(i * 2), buffer.get(i * 2 + 1));

                                    if (mGain != 0) {
                                        // Decibels become a linear factor: with mGain 6, 10^(6/20)
                                        // is about 1.995, so a sample of 20000 becomes about 39905
                                        // and is clamped to 32767 below.
                                        double scaled = curSample * Math.pow(10.0, mGain / 20.0); // convert to linear scale
                                        if (scaled > Short.MAX_VALUE)
                                            scaled = Short.MAX_VALUE;
                                        if (scaled < Short.MIN_VALUE)
                                            scaled = Short.MIN_VALUE;
                                        curSample = (short) scaled;

                                        // The scaled sample is written back in place so the
                                        // encoder receives the gained audio.
                                        byte[] sampleBytes = AppHelper.getByteFromShort(curSample);
                                        buffer.put(i * 2, sampleBytes[0]);
                                        buffer.put(i * 2 + 1, sampleBytes[1]);
                                    }
                                    if (curSample > cAmplitude) { // Check amplitude
                                        cAmplitude = curSample;
                                    }
                                }

                                if (result < 0) {
                                    AppHelper.Log(tag, "MSG_ERROR_AUDIO_RECORD");
                                } else if (result > 0 && state == RecordingState.RECORDING) {

                                    // Data is encoded only while RECORDING; during PAUSED it is
                                    // metered and then discarded.
                                    int encResult = mEncoder.write(buffer, result);

                                    if (encResult < 0) {
                                        AppHelper.Log(tag, "MSG_ERROR_AUDIO_ENCODE");
                                    } else {

                                        payloadSize += encResult;
                                    }
                                }
                            }

                            // Teardown order is stop capture, flush the encoder's pending output,
                            // then release both; mEncoder is nulled so the catch block below
                            // cannot release it a second time.
                            aRecorder.stop();
                            mEncoder.flush();
                            aRecorder.release();
                            mEncoder.release();
                            mEncoder = null;

                            state = RecordingState.STOPPED;
                            AppHelper.Log(tag, "MSG_REC_STOPPED");

                        } else {
                            AppHelper.Log(tag, "MSG_ERROR_GET_MIN_BUFFERSIZE");
                            state = RecordingState.STOPPED;
                        }
                    } catch (Exception e) {
                        // Any failure, including one from the encoder constructor, releases
                        // whatever was created and leaves the recorder STOPPED.
                        e.printStackTrace();
                        if (aRecorder != null) {
                            aRecorder.release();
                        }
                        if (mEncoder != null) {
                            try {
                                mEncoder.release();
                            } catch (IOException ignored) {
                            }
                            mEncoder = null;
                        }
                        state = RecordingState.STOPPED;
                    }
                }
            };
            // State is set before the thread starts so that the loop condition holds on its first
            // pass.
            state = RecordingState.RECORDING;
            thread.start();
        }
    }

    @Override
    public void resume() {
        state = RecordingState.RECORDING;

    }

    @Override
    public void pause() {
        state = RecordingState.PAUSED;

    }

    @Override
    public boolean isRecording() {
        return state == RecordingState.RECORDING;
    }

    @Override
    public long getLength() {
        return payloadSize;
    }

    @Override
    public void setOutputFile(String argPath) {
        mPath = argPath;

    }

    @Override
    public RecordingState getRecordingState() {
        return state;
    }

    @Override
    public int getMaxAmplitude() {
        // Returns the peak since the previous call and resets it, so each poll covers only the
        // interval since the last one; outside RECORDING and PAUSED it returns 0 and leaves the
        // peak as is.
        int result = 0;
        if (state == RecordingState.RECORDING || state == RecordingState.PAUSED) {
            result = cAmplitude;
            cAmplitude = 0;
        }
        return result;
    }

    @Override
    public void prepare() {
        // Only marks READY; the AudioRecord and encoder are created inside the capture thread.
        state = RecordingState.READY;

    }

    @Override
    public void release() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void setGain(int gain) {
        mGain = gain;

    }

    @Override
    public void start(int audioSource, int sampleRate, int channelConfig, int audioFormat, float quality) {

    }

    @Override
    public void stop() {
        state = RecordingState.STOPPED;

    }

    @Override
    public void start(int audioSource, int sampleRate, int channelConfig, int audioFormat, int bitrate) {

    }
}
