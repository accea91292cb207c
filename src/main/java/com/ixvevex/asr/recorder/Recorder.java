package com.ixvevex.asr.recorder;

import com.ixvevex.audio.model.AudioSource;

/** A recording in progress, as RecorderService drives it. */
public interface Recorder {

    void start();

    void pause();

    void resume();

    void stop();

    boolean isRecording();

    boolean isPaused();

    /** Bytes of audio written so far. */
    long getLength();

    void setInputGain(int gain);

    void setSilenceDetection(boolean enabled);

    void setAudioSource(AudioSource audioSource);
}
