package com.ixvevex.audio.model;

import android.media.MediaRecorder;

/** The microphone a recording is taken from. */
public enum AudioSource {
    AUDIO_SOURCE_MIC(MediaRecorder.AudioSource.MIC);

    public final int value;

    AudioSource(int value) {
        this.value = value;
    }
}
