package com.ixvevex.asr.model;

import com.ixvevex.asr.App;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The date pattern that names new recordings, chosen in the recording settings (FILE_NAME_FORMAT).
 */
public final class FileNameFormat {
    public static final String KEY = "FILE_NAME_FORMAT";
    public static final String[] PATTERNS = {"yyyy-MM-dd-HH_mm_ss", "yyyyMMdd_HHmmss", "dd-MM-yyyy HH-mm-ss", "MM-dd-yyyy HH-mm-ss"};

    private FileNameFormat() {
    }

    public static String getPattern() {
        return App.getAppSettings().getSettingString(KEY, PATTERNS[0]);
    }

    /** The name a recording started now would get, without its extension. */
    public static CharSequence getSummary() {
        return new SimpleDateFormat(getPattern(), Locale.US).format(new Date());
    }
}
