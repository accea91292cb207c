package com.ixvevex.audiocutter;

import com.ixvevex.audioconverter.ProgressParser;
import com.ixvevex.ffmpeg.FFmpegCallback;
import com.ixvevex.ffmpeg.FFmpegRunner;

import java.io.File;
import java.util.Locale;

/**
 * Cuts the request's range out of its source into the destination, copying the audio as it is
 * (same format, no re-encoding), through the app's FFmpeg runner.
 */
public final class AudioCutter {

    private AudioCutter() {
    }

    /** True when the cut was written; the listener's progress calls can stop it by returning false. */
    public static boolean cut(CutRequest request, CutListener listener) {
        listener.onReadStarted();
        if (!new File(request.getSourcePath()).canRead() || !listener.onReadProgress(1)) {
            return false;
        }
        listener.onReadFinished();
        listener.onWriteStarted();
        FFmpegRunner runner = FFmpegRunner.getInstance(null);
        ProgressParser parser = new ProgressParser(request.getEndMillis() - request.getStartMillis());
        File destination = new File(request.getDestinationPath());
        // ffmpeg can't write over the file it reads: a cut kept under the source's own name is written beside it first.
        File output = destination.equals(new File(request.getSourcePath())) ? new File(destination.getParentFile(), "cut-" + destination.getName()) : destination;
        boolean written = runner.run(new String[]{"-y", "-i", request.getSourcePath(), "-ss", seconds(request.getStartMillis()),
                "-to", seconds(request.getEndMillis()), "-c", "copy", output.getPath()}, new FFmpegCallback() {
            public void onStart() {
            }

            public void onRunning() {
            }

            public void onProgress(String message) {
                if (message.contains("time=") && !listener.onWriteProgress(parser.parse(message).getPercent() / 100d)) {
                    runner.cancel();
                }
            }

            public void onFailure(String message) {
            }

            public void onComplete(boolean success) {
            }
        });
        if (output != destination) {
            written = written && output.renameTo(destination);
            output.delete();
        }
        if (written) {
            listener.onWriteFinished();
        } else {
            listener.onWriteError();
        }
        return written;
    }

    static String seconds(long millis) {
        return String.format(Locale.US, "%.3f", millis / 1000d);
    }
}
