package com.ixvevex.asr.storage;

import com.ixvevex.asr.AppHelper;

import java.io.File;

/**
 * The recordings folder (setting RECORDING_FOLDER) and the parts of recording file names.
 */
public class RecordingFiles {

    public static File getRecordingsDir() {
        return AppHelper.getRecordingDirectory();
    }

    /** The text after the last dot (AppHelper.getFileExtSimple). */
    public static String getExtension(String fileName) {
        return AppHelper.getFileExtSimple(fileName);
    }
}
