package com.ixvevex.asr.storage;

import com.ixvevex.asr.App;
import com.ixvevex.asr.AppSettings;

import java.io.File;

/**
 * The recordings folder (setting RECORDING_FOLDER) and the parts of recording file names.
 */
public class RecordingFiles {

    public static File getRecordingsDir() {
        return new File(App.getAppSettings().getSettingString(AppSettings.RECORDING_FOLDER, AppSettings.DEFAULT_RECORDING_FOLDER));
    }

    /** The text after the last dot, or "" for a name without one. */
    public static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }
}
