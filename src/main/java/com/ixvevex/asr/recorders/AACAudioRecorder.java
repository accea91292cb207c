/*
 * Wraps MediaRecorder to record HE-AAC audio into an MPEG-4 file and tracks its progress in a
 * RecordingState. Callers must follow the order: construct (INITIALIZING), setOutputFile, prepare
 * (READY), start (RECORDING), stop (STOPPED), then reset to reuse it or release to free it. Most
 * calls made in the wrong state set ERROR. Once in ERROR, reset does nothing, so the object cannot
 * be reused.
 */
package com.ixvevex.asr.recorders;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.MediaRecorder;

import com.ixvevex.asr.AppHelper;

public class AACAudioRecorder implements BasicRecorder {
    private String tag = this.getClass().getName();
    private MediaRecorder mRecorder = null;
    private RecordingState state;
    private String fPath = null;
    private int mAudioSource;
    private int mSampleRate;
    private int mNumberOfChannels;
    private int mBitrate;
    private long payloadSize;

    /**
     * Any exception while configuring leaves the recorder in ERROR instead of INITIALIZING.
     */
    public AACAudioRecorder (int AUDIO_SOURCE, int SAMPLE_RATE, int AUDIO_CHANNEL_CONFIG, int AUDIO_BITRATE) {
        AppHelper.Log(tag, "Creating  AAC recorder");
        try {
            this.mAudioSource = AUDIO_SOURCE;
            this.mSampleRate = SAMPLE_RATE;
            this.mBitrate = AUDIO_BITRATE;
            // The channel count is 2 only for CHANNEL_IN_STEREO. Any other configuration, mono
            // included, gives 1.
            this.mNumberOfChannels = 1;
            if (AUDIO_CHANNEL_CONFIG == AudioFormat.CHANNEL_IN_STEREO) {
                this.mNumberOfChannels = 2;
            }
            this.initiateRecorder();
            this.fPath = null;
            state = RecordingState.INITIALIZING;
        } catch (Exception e) {
            e.printStackTrace();
            state = RecordingState.ERROR;
        }
    }

    public RecordingState getRecordingState() {
        return this.state;
    }

    @SuppressLint("NewApi")
    private void initiateRecorder() {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(this.mAudioSource);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // Bitrate is given in kilobits per second
        mRecorder.setAudioEncodingBitRate(this.mBitrate * 1000);
        mRecorder.setAudioChannels(this.mNumberOfChannels);
        AppHelper.Log(tag, this.mNumberOfChannels + "");
        mRecorder.setAudioSamplingRate(this.mSampleRate);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.HE_AAC);
    }


    /*     *
     * INITIALIZING State
     */
    public void setOutputFile(String argPath) {
        try {
            // Outside INITIALIZING the path is silently ignored.
            if (state == RecordingState.INITIALIZING) {
                fPath = argPath;
                mRecorder.setOutputFile(fPath);
                AppHelper.Log(tag, fPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
            state = RecordingState.ERROR;
        }
    }

    /*
     * RECORDING State
     */
    public int getMaxAmplitude() {
        // Returns 0 when not recording or when the read throws.
        int mProgress = 0;
        if (state == RecordingState.RECORDING) {
            try {
                mProgress = mRecorder.getMaxAmplitude();
            } catch (Exception e) {
            }
        }
        return mProgress;
    }

    public void prepare() {
        try {
            // A prepare in any other state also releases the native recorder before setting ERROR.
            if (state == RecordingState.INITIALIZING) {
                mRecorder.prepare();
                state = RecordingState.READY;
            } else {
                AppHelper.Log(tag, "prepare() method called on illegal state");
                release();
                state = RecordingState.ERROR;
            }
        } catch (Exception e) {
            e.printStackTrace();
            state = RecordingState.ERROR;
        }
    }

    /**
     * A live recording is stopped before the native recorder is freed. mRecorder keeps the
     * released object, so only reset makes it usable again.
     */
    public void release() {
        if (state == RecordingState.RECORDING) {
            stop();
        }

        if (mRecorder != null) {
            mRecorder.release();
        }
    }

    /**
     * Builds a fresh MediaRecorder with the stored settings and returns to INITIALIZING, so
     * setOutputFile and prepare must be called again.
     */
    public void reset() {
        try {
            if (state != RecordingState.ERROR) {
                release();
                fPath = null; // Reset file path
                initiateRecorder();
                state = RecordingState.INITIALIZING;
            }
        } catch (Exception e) {
            e.printStackTrace();
            state = RecordingState.ERROR;
        }
    }

    public void start() {
        // Exceptions from MediaRecorder.start are not caught here and reach the caller.
        if (state == RecordingState.READY) {
            mRecorder.start();
            state = RecordingState.RECORDING;
        } else {
            AppHelper.Log(tag, "start() called on illegal state");
            state = RecordingState.ERROR;
        }
    }

    /*     *
     * STOPPED State
     */
    public void stop() {
        // A failed MediaRecorder.stop (no audio yet) sets ERROR, so release() still frees it.
        if (state == RecordingState.RECORDING) {
            try {
                mRecorder.stop();
                state = RecordingState.STOPPED;
            } catch (RuntimeException e) {
                e.printStackTrace();
                state = RecordingState.ERROR;
            }
        } else {
            AppHelper.Log(tag, "stop() called on illegal state");
            state = RecordingState.ERROR;
        }
    }

    public long getLength() {
        return payloadSize;
    }

    @Override
    public void start(int AUDIO_SOURCE, int SAMPLE_RATE, int AUDIO_CHANNEL_CONFIG, int AUDIO_FORMAT_BIT, int AUDIO_BITRATE_FOR_AAC) {


    }

    @Override
    public void start(int AUDIO_SOURCE, int SAMPLE_RATE, int AUDIO_CHANNEL_CONFIG, int AUDIO_FORMAT_BIT, float AUDIO_QUALITY_FOR_MP3) {

    }

    @Override
    public void resume() {
        state = RecordingState.RECORDING;
    }

    @Override
    public void pause() {
    }

    @Override
    public boolean isRecording() {
        return state == RecordingState.RECORDING;
    }

    @Override
    public void setGain(int mGain) {

    }

}
