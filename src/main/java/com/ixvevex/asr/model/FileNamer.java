package com.ixvevex.asr.model;

import com.ixvevex.asr.AppHelper;

/**
 * Names the next recording of a format the way the recording session names its file.
 */
public class FileNamer {

    private final String format;

    public FileNamer(String format) {
        // the recording session's mapping: the THREE_GP setting records a .3gp file
        this.format = "THREE_GP".equals(format) ? "3GP" : format;
    }

    public String nextName() {
        return AppHelper.getNewRecordingFilePath(format, AppHelper.getRecordingDirectory().getAbsolutePath()).getName();
    }

    @Override
    public String toString() {
        return "FileNamer(" + format + ")";
    }
}
