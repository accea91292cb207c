/*
 * Wraps Android's MediaRecorder to record compressed audio into an MPEG-4 file, tracking its own
 * RecordingState to keep MediaRecorder's required call order. The constructor configures the
 * recorder and enters INITIALIZING; setOutputFile and prepare then lead to READY, start to
 * RECORDING and stop to STOPPED, while reset releases and rebuilds the MediaRecorder back to
 * INITIALIZING. A call in the wrong state logs and switches to ERROR, and reset does nothing from
 * ERROR, so that state persists.
 */
package com.ixvevex.asr.recorders;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Build;

import com.ixvevex.asr.AppHelper;

public class Mp4AudioRecorder implements BasicRecorder {
    private String tag = this.getClass().getName();

    private MediaRecorder mRecorder = null;

    private int mNumberOfChannels;
    private int mSampleRate;
    private int mAudioSource;
    private int mBitrate;
    private RecordingState state;
    private long payloadSize;

    private String fPath = null; // recorded file path

    /**
     * Initialize the MediaRecorder
     *
     * @param audioSource   Audio source settings
     * @param sampleRate    Recording sample rate in Hertz
     * @param channelConfig Channel config for recording channel region
     * @param bitRate       Audio encoding bit rate in kbps
     */
    public Mp4AudioRecorder(int audioSource, int sampleRate, int channelConfig, int bitRate) {
        AppHelper.Log(tag, "Creating  MP4 recorder");
        try {
            mAudioSource = audioSource;
            mSampleRate = sampleRate;
            mBitrate = bitRate;
            mNumberOfChannels = 1; // mono
            if (channelConfig == AudioFormat.CHANNEL_IN_STEREO
                    || channelConfig == AudioFormat.CHANNEL_OUT_STEREO) {
                mNumberOfChannels = 2; // stereo
            }
            initiateRecorder();
            fPath = null;
            // INITIALIZING is reached only if configuration threw nothing; any exception leaves
            // ERROR instead.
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
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(mAudioSource);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            // The bit rate is given in kbps, so 128 becomes 128000 bits per second.
            mRecorder.setAudioEncodingBitRate(mBitrate * 1000);
            mRecorder.setAudioChannels(mNumberOfChannels);
            AppHelper.Log(tag, "mNumberOfChannels " + mNumberOfChannels);
            mRecorder.setAudioSamplingRate(mSampleRate);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        } else {
            // On older versions only the AMR-NB encoder is chosen; channels, sample rate and bit
            // rate keep platform defaults.
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }
    }

    @Override
    public void setOutputFile(String argPath) {
        try {
            // Outside INITIALIZING the path is ignored; MediaRecorder takes the output file only
            // after setOutputFormat and before prepare.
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
        int amplitude = 0;
        // Returns 0 outside RECORDING and on any exception; MediaRecorder reports the peak since
        // its previous call.
        if (state == RecordingState.RECORDING) {
            try {
                amplitude = mRecorder.getMaxAmplitude();
            } catch (Exception e) {
            }
        }
        return amplitude;
    }

    @Override
    public void prepare() {
        try {
            if (state == RecordingState.INITIALIZING) {
                mRecorder.prepare();
                state = RecordingState.READY;
            } else {
                // Calling prepare a second time or after start releases the MediaRecorder and
                // leaves ERROR.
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
        // A running recorder is stopped first so its file is finalized before release.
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
                // Releases and rebuilds with the stored settings; the old path is dropped, so
                // setOutputFile must be called again before prepare.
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
        if (state == RecordingState.RECORDING) {
            try {
                // MediaRecorder.stop throws RuntimeException, for example when no audio has been
                // captured yet; that ends in ERROR rather than STOPPED.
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
    public void start(int audioSource, int sampleRate, int channelConfig, int audioFormat, int bitrate) {

    }

    @Override
    public void start(int audioSource, int sampleRate, int channelConfig, int audioFormat, float quality) {

    }

}
