/*
 * A WorkManager coroutine worker that logs its run time in debug mode and calls
 * PullHandler.pullData with the application context. It reports success whenever that call returns
 * without throwing.
 */
package com.ixvevex.messaging.nll.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.text.DateFormat
import com.ixvevex.asr.debug.Logger
import com.ixvevex.asr.messaging.pull.PullHandler

class PullWorker (context: Context, workerParams: WorkerParameters)
    : CoroutineWorker(context, workerParams) {

    private val tag = this::class.java.simpleName

    override suspend fun doWork(): Result {
        Logger.getInstance().apply {
            if (isDebug)
                d(tag, "PullWorker run @ ${DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(System.currentTimeMillis())}")
        }
        // Uses applicationContext rather than the worker, so the pull does not hold the worker
        // instance.
        PullHandler.pullData(applicationContext)
        return Result.success()
    }
}
