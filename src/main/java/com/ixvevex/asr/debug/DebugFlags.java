package com.ixvevex.asr.debug;

/** The debug flag under the name the editors use; it reads App.DEBUG like every other flag. */
public class DebugFlags extends Logger {
}
