/*
 * Records AMR-NB audio into a 3GP file through a MediaRecorder behind the BasicRecorder state
 * flow. The constructor creates and configures the MediaRecorder; setOutputFile, prepare, start
 * and stop must follow in that order, and prepare, start or stop called in the wrong state moves
 * to ERROR. reset() releases the MediaRecorder and configures a new one, returning to
 * INITIALIZING.
 */
package com.ixvevex.asr.recorders;

import android.annotation.SuppressLint;
import android.media.MediaRecorder;

import com.ixvevex.asr.AppHelper;

/**
 * ThreeGPAudioRecorder class, 3gp
 * AudioRecorder wrapper class.
 * <p/>
 * Just a wrapper around the MediaRecorder class.
 */
public class ThreeGPAudioRecorder implements BasicRecorder {
    private String tag = getClass().getName();

    private MediaRecorder mRecorder = null;
    private String fPath = null;
    private RecordingState state;

    private long payloadSize;
    /**
     * Kept so reset() can rebuild the MediaRecorder with the same source.
     */
    private int mAudioSource;

    public ThreeGPAudioRecorder(int audioSource, int sampleRate,
                                int channelConfig, int bitRate) {
        AppHelper.Log(tag, "Creating  3GP recorder");
        try {
            mAudioSource = audioSource;
            initiateRecorder();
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

    @SuppressLint("NewApi")
    private void initiateRecorder() {
        // MediaRecorder needs the source set before the output format and the format before the
        // encoder; the output file is set later, before prepare().
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(mAudioSource);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
    }

    @Override
    public void setOutputFile(String argPath) {
        try {
            // The path is accepted only before prepare(); in any other state the call is ignored.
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

    @Override
    public int getMaxAmplitude() {
        int result = 0;
        // Only RECORDING reports a value, and a failing platform call is reported as 0;
        // MediaRecorder returns the peak since its previous call.
        if (state == RecordingState.RECORDING) {
            try {
                result = mRecorder.getMaxAmplitude();
            } catch (Exception e) {
            }
        }
        return result;
    }

    @Override
    public void prepare() {
        try {
            if (state == RecordingState.INITIALIZING) {
                // MediaRecorder throws if no output file was set, which the catch turns into
                // ERROR.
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
        // An active recording is stopped first so the file is finalized; the state is left as
        // stop() set it.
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
            if (state != RecordingState.ERROR) {
                release();
                fPath = null;
                // A released MediaRecorder cannot be reused, so a newly configured one replaces
                // it.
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
        if (state == RecordingState.READY) {
            mRecorder.start();
            state = RecordingState.RECORDING;
        } else {
            AppHelper.Log(tag, "start() called on illegal state");
            state = RecordingState.ERROR;
        }
    }

    @Override
    public void stop() {
        // stop() from any state other than RECORDING moves to ERROR without touching the
        // MediaRecorder. A failed MediaRecorder.stop (no audio yet) also moves to ERROR.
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
    public void resume() {
        // Only the state changes; pause() leaves both the state and the MediaRecorder untouched,
        // so recording never actually pauses.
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
    public void setGain(int gain) {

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
