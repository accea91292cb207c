package com.ixvevex.asr.debug;

/** Another name the tree uses for {@link Logger}. */
public final class DebugLogger extends Logger {

    private DebugLogger() {
    }
}
