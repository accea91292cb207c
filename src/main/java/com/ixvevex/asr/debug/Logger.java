package com.ixvevex.asr.debug;

import android.util.Log;

import com.ixvevex.asr.App;

/**
 * The app's debug log. The tree calls it under several names (Logger, AppLog, AppLogger, DebugLog,
 * DebugLogger); those classes extend this one and add nothing. Every debug flag reads App.DEBUG.
 */
public class Logger {

    public static final boolean DEBUG = App.DEBUG;
    public static final boolean debug = DEBUG;
    public static final boolean debugEnabled = DEBUG;
    public static final boolean enabled = DEBUG;
    public static final boolean isDebug = DEBUG;
    public static final boolean isEnabled = DEBUG;

    private static final Instance instance = new Instance();

    protected Logger() {
    }

    /** The same log for callers that reach it through an instance. */
    public static Instance get() {
        return instance;
    }

    public static Instance getInstance() {
        return instance;
    }

    public static boolean isEnabled() {
        return DEBUG;
    }

    public static boolean isDebug() {
        return DEBUG;
    }

    public static boolean isLoggable() {
        return DEBUG;
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        log(tag, message);
    }

    public static void logException(Throwable e) {
        Log.e("Logger", Log.getStackTraceString(e));
    }

    public static void e(Throwable e) {
        logException(e);
    }

    public static final class Instance {

        public boolean isVisible() {
            return DEBUG;
        }

        public boolean isDebug() {
            return DEBUG;
        }

        public void log(String tag, String message) {
            Logger.log(tag, message);
        }

        public void d(String tag, String message) {
            Logger.log(tag, message);
        }
    }
}
