/*
 * Replacement for the app's JNI wrapper of the native libFLAC, which can't be had: it hands the
 * encoding on to javaFlacEncoder (net.sourceforge.javaflacencoder:java-flac-encoder), pure Java.
 */
package com.ixvevex.nativelibs;

import net.sourceforge.javaflacencoder.FLACEncoder;
import net.sourceforge.javaflacencoder.FLACFileOutputStream;
import net.sourceforge.javaflacencoder.StreamConfiguration;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Writes 16-bit little-endian PCM to a FLAC file. */
public class FLACStreamEncoder {

    private final FLACEncoder encoder = new FLACEncoder();
    private final FLACFileOutputStream output;
    private final int channels;

    public FLACStreamEncoder(String path, int sampleRate, int channels, int bitsPerSample, int quality) throws IOException {
        this.channels = channels;
        StreamConfiguration configuration = new StreamConfiguration();
        configuration.setSampleRate(sampleRate);
        configuration.setChannelCount(channels);
        configuration.setBitsPerSample(bitsPerSample);
        encoder.setStreamConfiguration(configuration);
        output = new FLACFileOutputStream(path);
        encoder.setOutputStream(output);
        encoder.openFLACStream();
    }

    /** Encodes the first length bytes of buffer; returns length, or -1 if the file can't be written. */
    public int write(ByteBuffer buffer, int length) {
        ByteBuffer data = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int[] samples = new int[length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = data.getShort(i * 2);
        }
        encoder.addSamples(samples, samples.length / channels);
        try {
            encoder.encodeSamples(encoder.fullBlockSamplesAvailableToEncode(), false);
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    public void flush() throws IOException {
        encoder.encodeSamples(encoder.samplesAvailableToEncode(), true);
    }

    public void release() throws IOException {
        output.close();
    }
}
