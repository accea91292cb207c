package com.ixvevex.audioconverter;

import com.ixvevex.audiocutter.FileUtils;

import java.io.File;

/** The converter's names of audio files. */
public final class AudioFileUtils {

    private AudioFileUtils() {
    }

    public static String getBaseName(File file) {
        return FileUtils.getFileNameWithoutExtension(file.getName());
    }

    public static String getExtension(File file) {
        return FileUtils.getExtension(file.getName());
    }

    public static boolean isSupported(File file) {
        return FileUtils.isSupportedFormat(file.getName());
    }
}
