package com.ixvevex.cloud2.work

import androidx.work.CoroutineWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager

/** Whether the unique work of that name is running now. */
object WorkerStatus {
    fun isRunning(worker: CoroutineWorker, uniqueWorkName: String): Boolean =
        WorkManager.getInstance(worker.applicationContext).getWorkInfosForUniqueWork(uniqueWorkName).get()
            .any { it.state == WorkInfo.State.RUNNING }
}
