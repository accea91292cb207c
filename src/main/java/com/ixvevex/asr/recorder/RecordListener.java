package com.ixvevex.asr.recorder;

/** What a Recorder reports back; called on the main thread. */
public interface RecordListener {

    void onStarted();

    void onPaused();

    void onResumed();

    void onStopped();

    void onError(RecorderError recorderError);

    /** volume: the level in dB; amplitude: the peak sample since the last call. */
    void onVolumeChanged(int volume, double amplitude);

    void onLengthChanged(long length);
}
