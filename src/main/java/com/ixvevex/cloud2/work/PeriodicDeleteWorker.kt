/*
 * Works through the delete queue, sending every queued file name to each cloud service that is
 * enabled, has cloud delete on and does not use the organiser, then empties the queue. It runs
 * only when none of the three upload workers is active, checked by unique work name through
 * WorkerStatus. Services are visited one at a time with a running total of elapsed time. The queue
 * is cleared only after every service has been visited, so a run that hits the limit keeps all
 * entries. Every path returns success.
 */
package com.ixvevex.cloud2.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.ixvevex.cloud2.model.ServiceProvider
import java.text.DateFormat
import com.ixvevex.cloud2.manager.CloudManager
import com.ixvevex.cloud2.manager.CloudManagerProvider
import com.ixvevex.cloud2.client.CloudClient
import com.ixvevex.cloud2.entity.CloudService
import com.ixvevex.asr.debug.DebugLog
import com.ixvevex.cloud2.db.DeleteJobDao
import com.ixvevex.cloud2.entity.DeleteQueueItem
import com.ixvevex.cloud2.work.WorkerStatus

class PeriodicDeleteWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {
    private val logTag: String = "PeriodicDeleteWorker"
    private val timeLimitMs = 570 * 1000   //9.5 minutes

    override suspend fun doWork(): Result {
        if (DebugLog.isEnabled) {
            DebugLog.log(logTag, "$logTag run @ ${DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(System.currentTimeMillis())}")
        }
        val runningDelayedOneTimeUpload = WorkerStatus.isRunning(this, "delayed-onetime")
        val runningPeriodicUpload = WorkerStatus.isRunning(this, "periodic-upload")
        val runningManualOneTimeUpload = WorkerStatus.isRunning(this, "manual-onetime")

        if (runningPeriodicUpload || runningDelayedOneTimeUpload || runningManualOneTimeUpload) {
            if (DebugLog.isEnabled) {
                DebugLog.log(logTag, "Skipped job as a worker is already running")
            }
        } else {
            val cloudManager = CloudManagerProvider.instance.get(applicationContext) as CloudManager
            val timeLimit = timeLimitMs.toLong()
            val deleteQueueRepository = cloudManager.deleteQueueRepository
            if (DebugLog.isEnabled) {
                DebugLog.log(
                    "CloudManager",
                    "Running delete queue. Run requirements (cloudService.isEnabled && cloudService.isCloudDeleteEnabled && !cloudService.serviceConfig.organiserEnabled)"
                )
            }
            // The loop walks the iterator by hand, so running out of services is the one exit that
            // clears the queue.
            val iterator = (cloudManager.cloudServiceRepository.getAll() as Iterable<CloudService>).iterator()
            var totalTime = 0L
            // A do-while loop checks the time only after a service is handled, so a service
            // already started is finished before the limit is tested.
            do {
                if (!iterator.hasNext()) {
                    if (DebugLog.isEnabled) {
                        DebugLog.log("CloudManager", "Completed delete queue. Emptying delete database")
                    }
                    (deleteQueueRepository.dao as DeleteJobDao).deleteAll()
                    return Result.success()
                }
                val cloudService = iterator.next()
                val loopStart = System.currentTimeMillis()
                if (DebugLog.isEnabled) {
                    DebugLog.log(
                        "CloudManager",
                        "cloudService.isEnabled ${cloudService.isEnabled}, cloudService.isCloudDeleteEnabled ${cloudService.isCloudDeleteEnabled}, cloudService.serviceConfig.organiserEnabled ${cloudService.serviceConfig.organiserEnabled}"
                    )
                }
                val serviceProvider: ServiceProvider = cloudService.serviceProvider
                // A service failing any condition still passes through the timing code below,
                // adding a near-zero loop time.
                if (cloudService.isEnabled && cloudService.isCloudDeleteEnabled && !cloudService.serviceConfig.organiserEnabled) {
                    if (DebugLog.isEnabled) {
                        DebugLog.log("CloudManager", "Run delete for service: $serviceProvider")
                    }
                    // A new client is built for each matching service from its own serviceConfig
                    // and the manager's context.
                    val client = serviceProvider.createClient<CloudClient>(cloudManager.context, cloudService.serviceConfig)
                    // The whole queue is read again for each matching service, so each file name
                    // is sent to every such service.
                    val items = (deleteQueueRepository.dao as DeleteJobDao).getAll() as List<DeleteQueueItem>
                    for (item in items) {
                        if (DebugLog.isEnabled) {
                            DebugLog.log("CloudManager", "Deleting ${item.fileName} from $serviceProvider")
                        }
                        val fileToDelete = item.fileName
                        if (DebugLog.isEnabled) {
                            DebugLog.log("CloudManager", "fileToDelete is $fileToDelete")
                        }
                        if (DebugLog.isEnabled) {
                            DebugLog.log("CloudManager", "client.delete($fileToDelete)")
                        }
                        client.delete(fileToDelete)
                    }
                }
                val loopTime = System.currentTimeMillis() - loopStart
                totalTime += loopTime
                if (DebugLog.isEnabled) {
                    DebugLog.log(
                        "CloudManager",
                        "This loop took ${loopTime}ms. Total upload time so far ${totalTime / 1000L}s. "
                    )
                }
            } while (timeLimit <= 0L || totalTime < timeLimit)
            // Reached only through the time limit; the queue is kept, so the next run starts the
            // deletes again from the first service.
            if (DebugLog.isEnabled) {
                DebugLog.log(
                    "CloudManager",
                    "We have reached time limit of ${timeLimit / 1000L}s. Exiting the loop. Delete will continue in the next run"
                )
            }
        }
        return Result.success()
    }
}
