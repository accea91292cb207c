package com.ixvevex.asr;

import java.nio.file.spi.FileSystemProvider;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Gives the test JVM the default uncaught-exception handler that Android's runtime always has (ACRA chains to it), and
 * lists the installed file-system providers before Robolectric's first start does (it copies its native runtime into
 * the temporary folder through one): created inside Robolectric's class loader, sshd-sftp's provider fails.
 */
public class DeviceRuntime extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        FileSystemProvider.installedProviders();
    }
}
