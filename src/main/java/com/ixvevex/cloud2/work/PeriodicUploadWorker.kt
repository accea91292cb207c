/*
 * Runs the upload queue from a WorkManager job unless the delayed one-off upload, periodic delete
 * or manual one-off worker is running, as checked through WorkerStatus by unique work name. A
 * skipped run still returns success, so it is not retried.
 */
package com.ixvevex.cloud2.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import java.text.DateFormat
import com.ixvevex.cloud2.manager.CloudManager
import com.ixvevex.cloud2.manager.CloudManagerProvider
import com.ixvevex.asr.debug.DebugLog
import com.ixvevex.cloud2.work.WorkerStatus

class PeriodicUploadWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {
    /**
     * 570 000 ms, or 9.5 minutes, keeps the queue run under WorkManager's ten-minute limit for one
     * execution.
     */
    private val timeLimitMs = 570 * 1000   //9.5 minutes
    private val logTag: String = "PeriodicUploadWorker"

    override suspend fun doWork(): Result {
        if (DebugLog.isEnabled) {
            DebugLog.log(logTag, "$logTag run @ ${DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(System.currentTimeMillis())}")
        }
        val runningDelayedOneTimeUpload = WorkerStatus.isRunning(this, "delayed-onetime")
        val runningPeriodicDelete = WorkerStatus.isRunning(this, "periodic-delete")
        val runningManualOneTimeUpload = WorkerStatus.isRunning(this, "manual-onetime")

        if (runningDelayedOneTimeUpload || runningPeriodicDelete || runningManualOneTimeUpload) {
            if (DebugLog.isEnabled) {
                DebugLog.log(logTag, "Skipped job as a worker is already running")
            }
        } else {
            (CloudManagerProvider.instance.get(applicationContext) as CloudManager).runUploadQueue(timeLimitMs.toLong(), false)
        }
        return Result.success()
    }
}
