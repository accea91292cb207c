package com.ixvevex.asr.commons;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on; with showMillis, a dot and
 * the milliseconds follow.
 */
public class TimeFormatter {
    public static String format(long millis, boolean showMillis) {
        long seconds = millis / 1000;
        String text = seconds >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        return showMillis ? text + String.format(Locale.US, ".%03d", millis % 1000) : text;
    }
}
