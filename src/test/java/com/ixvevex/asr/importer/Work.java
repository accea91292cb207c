package com.ixvevex.asr.importer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.SynchronousExecutor;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.util.concurrent.Executor;

/** WorkManager set up by hand for a test, and a work request run through it to its end. */
public final class Work {

    private Work() {
    }

    public static void init(Context context) {
        init(context, new SynchronousExecutor());
    }

    /** With the executor that runs a plain Worker: one that reads a Room database needs a thread other than the main one. */
    public static void init(Context context, Executor executor) {
        // Robolectric's application info names no process; WorkManager runs work in the app's own process only.
        Configuration configuration = new Configuration.Builder().setDefaultProcessName(context.getPackageName())
                .setExecutor(executor).setTaskExecutor(new SynchronousExecutor()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    /** Enqueues the request and waits until it has ended; its end state. */
    public static WorkInfo.State run(Context context, OneTimeWorkRequest request) throws Exception {
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.enqueue(request);
        for (int i = 0; i < 1000 && !workManager.getWorkInfoById(request.getId()).get().getState().isFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return workManager.getWorkInfoById(request.getId()).get().getState();
    }
}
