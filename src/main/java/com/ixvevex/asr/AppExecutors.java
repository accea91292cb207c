package com.ixvevex.asr;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's executors: one thread for disk work, a pool for other background work.
 */
public class AppExecutors {

    private final ExecutorService diskIO = Executors.newSingleThreadExecutor();
    private final ExecutorService background = Executors.newFixedThreadPool(3);

    public Executor diskIO() {
        return diskIO;
    }

    public Executor background() {
        return background;
    }

    public Executor getBackgroundExecutor() {
        return background();
    }
}
