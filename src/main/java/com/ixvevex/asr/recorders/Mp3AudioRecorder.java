/*
 * Records PCM from AudioRecord on a background thread and encodes it to MP3 with a LAME encoder,
 * writing the frames straight into a FileOutputStream at the path from setOutputFile. The encoder
 * is configured and created once in the constructor, while the recorder, buffers and output stream
 * are made inside each capture thread. pause(), resume() and stop() only change the volatile
 * mState that the capture loop checks, so PAUSED keeps capturing and metering without encoding,
 * and any other state ends the loop. After the loop the encoder is flushed, the file closed, and
 * the recorder and encoder released.
 */
package com.ixvevex.asr.recorders;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.ixvevex.asr.AppHelper;
import com.ixvevex.nativelibs.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;

public class Mp3AudioRecorder implements BasicRecorder {
    String tag = this.getClass().getName();
    private LameEncoder mEncoder;
    private LameEncoder.Builder builder;

    private AudioRecord aRecorder;
    private String mFilePath;

    /**
     * Highest positive sample seen since the last getMaxAmplitude call; negative peaks never raise
     * it.
     */
    private int cAmplitude = 0;
    /**
     * Running count of MP3 bytes written to the file, reported by getLength.
     */
    private long payloadSize;

    private int mSampleRate;
    private int aSource;
    private int aFormat;
    private int mChannelConfig;
    private int mGain = 0;
    private volatile RecordingState mState;
    /**
     * Set by the constructor: only CHANNEL_IN_MONO gives 1, any other config gives 2.
     */
    private int nChannels = 2; // stereo by default
    private int mBitRate;

    public Mp3AudioRecorder(int audioSource, int sampleRate, int channelConfig, int audioFormat, int bitRate) {
        AppHelper.Log(tag, "Creating  MP3 recorder");
        mSampleRate = sampleRate;
        mBitRate = bitRate;

        if (channelConfig == AudioFormat.CHANNEL_IN_MONO) {
            nChannels = 1; // mono
        } else {
            nChannels = 2; // stereo
        }

        // The encoder is built with the channel count chosen above, which must match the
        // interleaved or mono branch the capture thread takes on nChannels.
        builder = new LameEncoder.Builder(mSampleRate, nChannels, mSampleRate, mBitRate);
        builder.quality(6);
        builder.id3tagAlbum("ASR Recordings");
        builder.id3tagTitle("ASR Recording");
        // Created once per recorder object; the capture thread closes it when it finishes.
        mEncoder = builder.create();
        cAmplitude = 0;
        payloadSize = 0;
        aFormat = audioFormat;
        aSource = audioSource;
        mChannelConfig = channelConfig;
    }

    @Override
    public void start() {

        if (mState != RecordingState.RECORDING) {

            Thread thread = new Thread() {
                @Override
                public void run() {
                    FileOutputStream output = null;
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    try {
                        // Doubled platform minimum; a negative error code stays negative and leads
                        // to the else branch.
                        int minBufferSize = 2 * AudioRecord.getMinBufferSize(mSampleRate, mChannelConfig, aFormat);
                        if (minBufferSize > 0) {
                            AppHelper.Log(tag, "minBufferSize: " + AppHelper.humanReadableByteCount(minBufferSize, true));
                            aRecorder = new AudioRecord(aSource, mSampleRate, mChannelConfig, aFormat, minBufferSize);
                            // Sized as sampleRate × 2 × channels shorts, e.g. 44100 Hz stereo
                            // gives 176400 shorts; each read asks for at most minBufferSize shorts
                            // of it.
                            short[] buffer = new short[mSampleRate * (16 / 8) * nChannels];
                            AppHelper.Log(tag, "buffer: " + AppHelper.humanReadableByteCount(buffer.length, true));
                            // Output space is 1.25 times the PCM buffer length plus 7200 bytes;
                            // for 176400 shorts that is 227700 bytes, reused for every encode and
                            // for the final flush.
                            byte[] mp3buffer = new byte[(int) (7200 + (buffer.length * 1.25))];
                            AppHelper.Log(tag, "mp3buffer: " + AppHelper.humanReadableByteCount(mp3buffer.length, true));
                            output = new FileOutputStream(new File(mFilePath));
                            // State is set in start() before capture starts so that the loop
                            // condition holds on the first pass.
                            aRecorder.startRecording();
                            AppHelper.Log(tag, "MSG_REC_STARTED");
                            // PAUSED keeps the loop reading and metering; stop() or any other
                            // state ends it.
                            while (mState == RecordingState.RECORDING || mState == RecordingState.PAUSED) {
                                int readSize = aRecorder.read(buffer, 0, minBufferSize);

                                // readSize counts shorts, so each index is one sample of one
                                // channel; on a negative readSize this loop body never runs and
                                // the error branch below breaks out.
                                for (int i = 0; i < readSize; i++) {
                                    if (mGain != 0) {
                                        // With mGain 6 the factor is about 1.995, so 20000 becomes
                                        // about 39905 and is clamped to 32767.
                                        double scaled = buffer[i] * Math.pow(10.0, mGain / 20.0);  // convert decibel gain to linear and scale value
                                        if (scaled > Short.MAX_VALUE)
                                            scaled = Short.MAX_VALUE;
                                        if (scaled < Short.MIN_VALUE)
                                            scaled = Short.MIN_VALUE;
                                        buffer[i] = (short) scaled;
                                    }
                                    if (buffer[i] > cAmplitude) { // Check amplitude
                                        cAmplitude = buffer[i];
                                    }
                                }
                                // Read and encode errors leave the loop by break without changing
                                // mState, so the flush and close below still run.
                                if (readSize < 0) {
                                    AppHelper.Log(tag, "MSG_ERROR_AUDIO_RECORD");
                                    break;
                                } else if (readSize > 0 && mState == RecordingState.RECORDING) {
                                    // Mono goes in as one channel; stereo samples come
                                    // interleaved, readSize counting both channels.
                                    int encResult = nChannels == 2 ? mEncoder.encodeBufferInterleaved(buffer, readSize / 2, mp3buffer) : mEncoder.encode(buffer, buffer, readSize, mp3buffer);
                                    if (encResult < 0) {
                                        AppHelper.Log(tag, "MSG_ERROR_AUDIO_ENCODE");
                                        break;
                                    } else {
                                        // Only the encoded byte count is written, so payloadSize
                                        // counts MP3 bytes, not PCM.
                                        output.write(mp3buffer, 0, encResult);
                                        payloadSize += encResult;
                                    }
                                }
                            }
                            // Flush lame buffer
                            int flushResult = mEncoder.flush(mp3buffer);
                            // A negative flush result is logged and nothing more is written.
                            if (flushResult < 0) {
                                AppHelper.Log(tag, "MSG_ERROR_AUDIO_ENCODE");
                            } else {
                                output.write(mp3buffer, 0, flushResult);
                            }

                            // The file is closed before the recorder and encoder are released, and
                            // mState becomes STOPPED only after all of this.
                            output.close();
                            aRecorder.stop(); // close audio recorder
                            aRecorder.release();
                            mEncoder.close(); // close lame encoder
                            mState = RecordingState.STOPPED;
                            AppHelper.Log(tag, "MSG_REC_STOPPED");
                        } else {
                            AppHelper.Log(tag, "MSG_ERROR_GET_MIN_BUFFERSIZE");
                            mState = RecordingState.STOPPED;
                        }
                    } catch (Exception e) {
                        // Any exception closes the stream if it was opened, releases the recorder
                        // if it was created and closes the encoder.
                        e.printStackTrace();
                        mState = RecordingState.STOPPED;
                        try {
                            if (output != null) output.close();
                        } catch (Exception ignored) {
                        }
                        if (aRecorder != null) aRecorder.release();
                        mEncoder.close();
                    }
                }
            };
            mState = RecordingState.RECORDING;
            thread.start();
        }
    }

    @Override
    public void stop() {
        mState = RecordingState.STOPPED;
    }

    @Override
    public boolean isRecording() {
        return mState == RecordingState.RECORDING;
    }

    @Override
    public RecordingState getRecordingState() {
        return mState;
    }

    @Override
    public void start(int audioSource, int sampleRate, int channelConfig, int audioFormat, int bitrate) {

    }

    @Override
    public void start(int audioSource, int sampleRate, int channelConfig, int audioFormat, float quality) {

    }

    @Override
    public void setOutputFile(String argPath) {
        mFilePath = argPath;
    }

    @Override
    public int getMaxAmplitude() {
        int result = 0;
        if (mState == RecordingState.RECORDING || mState == RecordingState.PAUSED) {
            // Reading the peak also resets it, so each poll covers only the interval since the
            // previous one; outside RECORDING and PAUSED it returns 0.
            result = cAmplitude;
            cAmplitude = 0;
        }
        return result;
    }

    @Override
    public void prepare() {
        // Only marks READY; the AudioRecord and output stream are created inside the capture
        // thread.
        mState = RecordingState.READY;
    }

    @Override
    public void release() {

    }

    @Override
    public void reset() {

    }

    @Override
    public long getLength() {
        return payloadSize;
    }

    @Override
    public void resume() {
        mState = RecordingState.RECORDING;
    }

    @Override
    public void pause() {
        mState = RecordingState.PAUSED;
    }

    @Override
    public void setGain(int gain) {
        mGain = gain;

    }

}
