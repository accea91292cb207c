package com.ixvevex.asr;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/** Gives the test JVM the default uncaught-exception handler that Android's runtime always has (ACRA chains to it). */
public class DeviceRuntime extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
    }
}
