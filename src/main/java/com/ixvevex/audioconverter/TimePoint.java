package com.ixvevex.audioconverter;

/** A point of a selection in ms: where it starts, where it ends, or how long it is. */
public abstract class TimePoint {
    public final long millis;

    TimePoint(long millis) {
        this.millis = millis;
    }

    public static class Start extends TimePoint {
        public Start(long millis) {
            super(millis);
        }
    }

    public static class End extends TimePoint {
        public End(long millis) {
            super(millis);
        }
    }

    public static class Length extends TimePoint {
        public Length(long millis) {
            super(millis);
        }
    }
}
