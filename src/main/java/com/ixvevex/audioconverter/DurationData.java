package com.ixvevex.audioconverter;

import java.util.concurrent.TimeUnit;

/** The selected range of the converter, in ms; its length follows the start and the end. */
public class DurationData {
    private long startMillis;
    private long endMillis;
    private long lengthMillis;

    public DurationData(TimePoint.Start start, TimePoint.End end, TimePoint.Length length) {
        startMillis = start.millis;
        endMillis = end.millis;
        lengthMillis = length.millis;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
        lengthMillis = endMillis - startMillis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public void setEndMillis(long endMillis) {
        this.endMillis = endMillis;
        lengthMillis = endMillis - startMillis;
    }

    public long getLengthMillis() {
        return lengthMillis;
    }

    public long getStartSeconds() {
        return TimeUnit.MILLISECONDS.toSeconds(startMillis);
    }

    public long getEndSeconds() {
        return TimeUnit.MILLISECONDS.toSeconds(endMillis);
    }

    /** A range that starts at or after 0 and ends after it starts. */
    public boolean isValid() {
        return startMillis >= 0 && lengthMillis > 0;
    }

    @Override
    public String toString() {
        return "DurationData{" + startMillis + "-" + endMillis + " ms, length " + lengthMillis + "}";
    }
}
