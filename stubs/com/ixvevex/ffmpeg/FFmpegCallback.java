package com.ixvevex.ffmpeg;

/**
 * Stand-in for the callback of the app's FFmpeg wrapper (an Android library that isn't served).
 * FFmpegRunner.execute calls it on the main thread.
 */
public interface FFmpegCallback {
    void onStart();

    void onRunning();

    /** Each line ffmpeg prints. */
    void onProgress(String message);

    /** ffmpeg ended with an error; the message holds its last lines. */
    void onFailure(String message);

    void onComplete(boolean success);
}
