package com.ixvevex.asr;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.bytedeco.javacpp.Loader;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Test helpers of the editors: a WAV recording to edit, and what ffmpeg says of a file written. */
public final class EditorFiles {

    private EditorFiles() {
    }

    /** A mono 16-bit 8 kHz WAV of a 440 Hz tone, with its length in the media data as a device would read it. */
    public static File wav(File folder, String name, int seconds) throws IOException {
        int rate = 8000;
        ByteBuffer pcm = ByteBuffer.allocate(rate * seconds * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < rate * seconds; i++) {
            pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + pcm.capacity()).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.capacity());
        File file = new File(folder, name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.write(header.array());
            out.write(pcm.array());
        }
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
        return file;
    }

    /** ffmpeg's report of a file: its length in seconds and its audio codec, as "3.00 mp3". */
    public static String probe(File file) throws IOException {
        Process process = new ProcessBuilder(Loader.load(org.bytedeco.ffmpeg.ffmpeg.class), "-hide_banner", "-i", file.getAbsolutePath())
                .redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        Matcher duration = Pattern.compile("Duration: (\\d+):(\\d+):([\\d.]+)").matcher(out);
        Matcher codec = Pattern.compile("Audio: (\\w+)").matcher(out);
        if (!duration.find() || !codec.find()) {
            return out;
        }
        double seconds = Integer.parseInt(duration.group(1)) * 3600 + Integer.parseInt(duration.group(2)) * 60 + Double.parseDouble(duration.group(3));
        return String.format(java.util.Locale.US, "%.1f %s", seconds, codec.group(1));
    }

    /** Runs the main looper until the condition holds (the media work runs on other threads), at most 60 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
