/*
 * Stand-in for the app's native Ogg Vorbis encoder (libvorbis/libogg over JNI), which can't be had
 * and which no served Java package replaces. It runs the feed as the encoder would, but writes the
 * PCM it reads unencoded: an OGG recording made with it holds raw 16-bit PCM.
 */
package com.ixvevex.nativelibs;

public class VorbisEncoder {

    public static int startEncoding(long sampleRate, long channels, float quality, VorbisEncodeFeed feed) throws VorbisEncodeException {
        byte[] buffer = new byte[(int) (sampleRate * channels * 2 / 10)];
        feed.start();
        long read;
        // 0 ends the stream; a negative count (paused) is read but not written.
        while ((read = feed.readPCMData(buffer, buffer.length)) != 0) {
            if (read > 0 && feed.writeVorbisData(buffer, (int) read) < 0) {
                break;
            }
        }
        feed.stop();
        return 0;
    }
}
