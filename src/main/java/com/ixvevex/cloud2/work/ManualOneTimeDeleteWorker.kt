/*
 * Runs as a WorkManager coroutine job that purges removed files through the provider repository,
 * but only when none of the "delayed-onetime", "periodic-upload" or "manual-onetime" jobs reports
 * running; otherwise it just logs a skip.
 */
package com.ixvevex.cloud2.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.ixvevex.cloud2.provider.ProviderRepository
import com.ixvevex.asr.debug.AppLog
import com.ixvevex.cloud2.work.WorkerStatus
import java.text.DateFormat

class ManualOneTimeDeleteWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {
    // 9.5 minutes
    val deletionThresholdMillis = 570000L
    val logTag = "ManualOneTimeDeleteWorker"
    override suspend fun doWork(): Result {
        // The check keeps the date from being formatted when logging is off.
        if (AppLog.isEnabled()) {
            AppLog.log(logTag, "ManualOneTimeDeleteWorker run @ ${DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(System.currentTimeMillis())}")
        }

        val delayedOneTimeRunning = WorkerStatus.isRunning(this, "delayed-onetime")
        val periodicRunning = WorkerStatus.isRunning(this, "periodic-upload")
        val manualRunning = WorkerStatus.isRunning(this, "manual-onetime")
        val anyWorkerRunning = delayedOneTimeRunning || periodicRunning || manualRunning

        if (!anyWorkerRunning) {
            // The 570000 ms threshold is passed on unchanged, and the repository decides how to
            // use it.
            ProviderRepository.instanceHolder.get(applicationContext).removeRemovedFiles(deletionThresholdMillis)
        } else {
            if (AppLog.isEnabled()) {
                AppLog.log(logTag, "Skipped job as a worker is already running")
            }
        }

        // Success is returned even after a skip, so WorkManager does not retry this run.
        return Result.success()
    }

}
