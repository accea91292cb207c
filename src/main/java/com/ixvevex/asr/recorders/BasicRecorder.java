/*
 * Common contract for the app's recorders: setup, a prepare, start and stop sequence, amplitude
 * polling and state queries. RecordingState reports the lifecycle.
 */
package com.ixvevex.asr.recorders;

public interface BasicRecorder {
    /**
     * AACAudioRecorder and AMRAudioRecorder move from INITIALIZING to READY, RECORDING and
     * STOPPED, and fall to ERROR when misused.
     */
    enum RecordingState {
        INITIALIZING, READY, RECORDING, ERROR, STOPPED, PAUSED
	}

    void start(int AUDIO_SOURCE, int SAMPLE_RATE,
               int AUDIO_CHANNEL_CONFIG, int AUDIO_FORMAT_BIT,
               int AUDIO_BITRATE_FOR_AAC);

    /**
     * This overload differs from the one above only in its final float parameter.
     */
    void start(int AUDIO_SOURCE, int SAMPLE_RATE,
               int AUDIO_CHANNEL_CONFIG, int AUDIO_FORMAT_BIT,
               float AUDIO_QUALITY_FOR_MP3);

    void setGain(int argGain);

    RecordingState getRecordingState();

    /**
     * INITIALIZING State
     */
    void setOutputFile(String path);

    /**
     * RECORDING State
     */
    int getMaxAmplitude();

    void prepare();

    void release();

    void reset();

    void resume();

    void pause();

    void start();

    /**
     * STOPPED State
     */
    void stop();

    long getLength();

    boolean isRecording();

}
