/*
 * Runs the upload queue from a one-off WorkManager job unless the periodic upload, periodic delete
 * or manual one-off worker is running at that moment. The check goes through WorkerStatus by
 * unique work name. A skipped run still reports success, so WorkManager does not retry it.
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

class DelayedOneTimeUploadWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {
    /**
     * 570 000 ms leaves half a minute under WorkManager's ten-minute execution window for one
     * worker run.
     */
    private val timeLimitMs = 570 * 1000   //9.5 minutes
    private val logTag: String = "DelayedOneTimeUploadWorker"

    override suspend fun doWork(): Result {
        if (DebugLog.isEnabled) {
            DebugLog.log(logTag, "$logTag run @ ${DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(System.currentTimeMillis())}")
        }
        val runningPeriodicUpload = WorkerStatus.isRunning(this, "periodic-upload")
        val runningPeriodicDelete = WorkerStatus.isRunning(this, "periodic-delete")
        val runningManualOneTimeUpload = WorkerStatus.isRunning(this, "manual-onetime")

        if (runningPeriodicUpload || runningPeriodicDelete || runningManualOneTimeUpload) {
            if (DebugLog.isEnabled) {
                DebugLog.log(logTag, "Skipped job as a worker is already running")
            }
        } else {
            (CloudManagerProvider.instance.get(applicationContext) as CloudManager).runUploadQueue(timeLimitMs.toLong(), true)
        }
        return Result.success()
    }
}
