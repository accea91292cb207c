package com.ixvevex.asr.debug;

/** Another name the tree uses for {@link Logger}, for exceptions. */
public final class ExceptionLogger extends Logger {

    private ExceptionLogger() {
    }

    public static void log(Throwable e) {
        logException(e);
    }
}
