package com.ixvevex.audio.model;

/** How far the converter's one job is: running, or finished (also before any job). */
public enum ConversionState {
    STARTED, FINISHED
}
