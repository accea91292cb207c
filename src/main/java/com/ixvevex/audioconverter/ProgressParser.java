package com.ixvevex.audioconverter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads how far ffmpeg is from the "time=h:mm:ss.xx" of its progress lines, as a percent of the output's length. */
public class ProgressParser {
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private final long durationMillis;
    private int percent;

    public ProgressParser(long durationMillis) {
        this.durationMillis = durationMillis;
    }

    /** Lines without a time leave the percent as it was. */
    public ProgressParser parse(String line) {
        Matcher matcher = TIME.matcher(line);
        if (matcher.find() && durationMillis > 0) {
            double millis = (Long.parseLong(matcher.group(1)) * 3600 + Long.parseLong(matcher.group(2)) * 60
                    + Double.parseDouble(matcher.group(3))) * 1000;
            percent = (int) Math.max(0, Math.min(100, millis * 100 / durationMillis));
        }
        return this;
    }

    public int getPercent() {
        return percent;
    }
}
