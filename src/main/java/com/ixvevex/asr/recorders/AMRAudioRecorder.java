/*
 * Wraps MediaRecorder to record narrowband AMR audio into an AMR file, using the same
 * RecordingState lifecycle as the AAC recorder. The order is setOutputFile, prepare, start, stop,
 * then reset or release. Most calls in the wrong state move to ERROR, and reset cannot leave
 * ERROR. Only the audio source is configurable, because the AMR narrowband encoder fixes the rest.
 */
package com.ixvevex.asr.recorders;

import android.annotation.SuppressLint;
import android.media.MediaRecorder;

import com.ixvevex.asr.AppHelper;

public class AMRAudioRecorder implements BasicRecorder {
    private String tag = this.getClass().getName();
    private MediaRecorder mRecorder = null;
    private RecordingState state;
    private String fPath = null;
    private int mAudioSource;
    private long payloadSize;

    /**
     * The constructor stores only AUDIO_SOURCE. Sample rate, channel configuration and bitrate are
     * accepted but not used.
     */
    public AMRAudioRecorder (int AUDIO_SOURCE, int SAMPLE_RATE, int AUDIO_CHANNEL_CONFIG, int AUDIO_BITRATE) {
        AppHelper.Log(tag, "Creating  AMR recorder");
        try {
            this.mAudioSource = AUDIO_SOURCE;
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
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);

        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
    }


    /*     *
     * INITIALIZING State
     */
    @Override
    public void setOutputFile(String argPath) {
        try {
            // The path is applied only in INITIALIZING. In other states the call does nothing and
            // the state is unchanged.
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
    @Override
    public int getMaxAmplitude() {
        // Returns 0 unless recording. A failed read also leaves 0.
        int mProgress = 0;
        if (state == RecordingState.RECORDING) {
            try {
                mProgress = mRecorder.getMaxAmplitude();

            } catch (Exception e) {
            }

        }
        return mProgress;
    }

    @Override
    public void prepare() {
        try {
            // A successful prepare moves to READY. A call from any other state frees the native
            // recorder and sets ERROR.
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

    @Override
    public void release() {
        // Stops a running recording first, then frees the native recorder. mRecorder is not
        // cleared, so reset is needed before reuse.
        if (state == RecordingState.RECORDING) {
            stop();
        }

        if (mRecorder != null) {
            mRecorder.release();
        }
    }

    @Override
    public void reset() {
        try {
            // Skipped in ERROR. Otherwise it frees the old recorder, clears the path and creates a
            // new one in INITIALIZING.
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

    @Override
    public void start() {
        // Moves to RECORDING only from READY. Exceptions from MediaRecorder.start propagate.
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
    @Override
    public void stop() {
        // A stop outside RECORDING only sets ERROR, as does a failed MediaRecorder.stop.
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

    @Override
    public long getLength() {
        return payloadSize;
    }

    @Override
    public void setGain(int argGain) {
    }

    @Override
    public void resume() {
        state = RecordingState.RECORDING;
    }

    @Override
    public void pause() {
    }

    @Override
    public void start(int AUDIO_SOURCE, int SAMPLE_RATE,
                      int AUDIO_CHANNEL_CONFIG, int AUDIO_FORMAT_BIT,
                      int AUDIO_BITRATE_FOR_AAC) {

    }

    @Override
    public void start(int AUDIO_SOURCE, int SAMPLE_RATE,
                      int AUDIO_CHANNEL_CONFIG, int AUDIO_FORMAT_BIT,
                      float AUDIO_QUALITY_FOR_MP3) {

    }

    @Override
    public boolean isRecording() {
        return (state == RecordingState.RECORDING);
    }
}
