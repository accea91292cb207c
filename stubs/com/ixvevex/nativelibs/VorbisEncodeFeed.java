/*
 * The app's interface to its native Vorbis encoder (see VorbisEncoder, a stand-in).
 */
package com.ixvevex.nativelibs;

public interface VorbisEncodeFeed {

    /** Fills data with up to length bytes of 16-bit PCM; returns the count, -1 for data not to encode, 0 at the end. */
    long readPCMData(byte[] data, int length);

    int writeVorbisData(byte[] data, int length);

    void start();

    void stop();
}
