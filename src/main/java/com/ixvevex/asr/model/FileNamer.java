package com.ixvevex.asr.model;

import com.ixvevex.asr.AppHelper;

/**
 * Names the next recording of a format the way the recording session names its file.
 */
public class FileNamer {

    private final String format;

    public FileNamer(String format) {
        this.format = format;
    }

    public String nextName() {
        return AppHelper.getNewRecordingFilePath(format, AppHelper.getRecordingDirectory().getAbsolutePath()).getName();
    }

    @Override
    public String toString() {
        return "FileNamer(" + format + ")";
    }
}
