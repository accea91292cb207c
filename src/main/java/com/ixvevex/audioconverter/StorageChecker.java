package com.ixvevex.audioconverter;

import android.app.Application;

import com.ixvevex.asr.AppHelper;

import java.io.File;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Checks the recordings folder before a new file is written into it. */
public class StorageChecker {
    /** Less free space than this counts as low storage. */
    private static final long MIN_FREE_BYTES = 10L * 1024 * 1024;

    private StorageChecker() {
    }

    public static StorageChecker with(Supplier<Application> application) {
        return new StorageChecker();
    }

    public void check(Consumer<StorageCheckResult> result) {
        File folder = AppHelper.getRecordingDirectory();
        if (folder == null || !folder.isDirectory() || !folder.canWrite()) {
            result.accept(StorageCheckResult.FAILURE);
        } else if (folder.getUsableSpace() < MIN_FREE_BYTES) {
            result.accept(StorageCheckResult.LOW_STORAGE);
        } else {
            result.accept(StorageCheckResult.SUCCESS);
        }
    }
}
