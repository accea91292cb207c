/*
 * Stand-in for the app's native Ogg Vorbis encoder (libvorbis/libogg over JNI), which can't be had
 * and which no served Java package replaces. It runs the feed as the encoder would and hands the PCM
 * it reads to the Vorbis encoder of the served ffmpeg program (through the FFmpeg stand-in,
 * com.ixvevex.ffmpeg.FFmpegRunner), and the Ogg Vorbis stream that comes out to the feed's write.
 */
package com.ixvevex.nativelibs;

import com.ixvevex.ffmpeg.FFmpegRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VorbisEncoder {

    public static int startEncoding(long sampleRate, long channels, float quality, VorbisEncodeFeed feed) throws VorbisEncodeException {
        Process ffmpeg;
        try {
            // ffmpeg's own encoder takes two channels only, and libvorbis' quality (-0.1 to 1) times 10, raised by 2:
            // it takes a negative one as unset (its largest files), and below 1 it loses the sound;
            // the smallest probe and short pages let the stream out as the PCM comes in.
            ffmpeg = FFmpegRunner.command("-loglevel", "error", "-probesize", "32", "-f", "s16le", "-ar", String.valueOf(sampleRate),
                    "-ac", String.valueOf(channels), "-i", "pipe:0", "-c:a", "vorbis", "-strict", "-2", "-ac", "2",
                    "-q:a", String.valueOf(quality * 10 + 2), "-page_duration", "100000", "-f", "ogg", "pipe:1")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException | RuntimeException | LinkageError e) {
            throw new VorbisEncodeException(String.valueOf(e.getMessage()), -44);
        }
        byte[] buffer = new byte[(int) (sampleRate * channels * 2 / 10)];
        int result = 0;
        feed.start();
        try (OutputStream pcm = ffmpeg.getOutputStream(); InputStream ogg = ffmpeg.getInputStream()) {
            long read;
            // 0 ends the stream; a negative count (paused) is read but not encoded.
            while ((read = feed.readPCMData(buffer, buffer.length)) != 0) {
                if (read > 0) {
                    pcm.write(buffer, 0, (int) read);
                    pcm.flush();
                }
                handOn(ogg, feed, buffer, false);
            }
            pcm.close();
            handOn(ogg, feed, buffer, true);
        } catch (IOException e) {
            ffmpeg.destroy();
            result = -1;
        }
        feed.stop();
        return result;
    }

    /** Hands the Ogg bytes that ffmpeg has written to the feed: those ready, or all up to the stream's end. */
    private static void handOn(InputStream ogg, VorbisEncodeFeed feed, byte[] buffer, boolean all) throws IOException {
        int count;
        while ((all || ogg.available() > 0) && (count = ogg.read(buffer)) > 0) {
            feed.writeVorbisData(buffer, count);
        }
    }
}
