/*
 * Plain holder for a maximum audio channel count and sampling rate.
 */
package com.ixvevex.asr.model;

public class AudioConfig {
    public int maxAudioChannelSupported;
    public int maxSamplingSupported;
}
