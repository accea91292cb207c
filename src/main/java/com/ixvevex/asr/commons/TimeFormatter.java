package com.ixvevex.asr.commons;

import java.util.Locale;

/** Formats a time in ms as m:ss, or h:mm:ss from an hour on, with tenths of a second if asked. */
public class TimeFormatter {

    public static String format(long ms, boolean withTenths) {
        long seconds = ms / 1000;
        String time = seconds >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        return withTenths ? time + "." + (ms % 1000 / 100) : time;
    }
}
