package com.ixvevex.asr.recorder;

public enum RecorderError {
    /** The recorder could not be set up for the chosen settings. */
    RecorderNotReady,
    /** A WAV file reached the 4 GB its header can describe. */
    WAVMaximumSizeReached
}
