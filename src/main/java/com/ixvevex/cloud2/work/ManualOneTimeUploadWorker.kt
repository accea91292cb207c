/*
 * Uploads on request, either every queued job of one cloud service or one single upload job,
 * reading both ids from the worker's input data. Like the other workers, it first asks
 * WorkerStatus whether the periodic upload, periodic delete or delayed one-off job is running, and
 * skips if any is. The outcome goes back as a boolean output value: false only when the run was
 * skipped, true otherwise, even if neither id was set or nothing matched.
 */
package com.ixvevex.cloud2.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.text.DateFormat
import com.ixvevex.cloud2.manager.CloudManager
import com.ixvevex.cloud2.manager.CloudManagerProvider
import com.ixvevex.asr.debug.DebugLog
import com.ixvevex.cloud2.entity.UploadJob
import com.ixvevex.cloud2.db.UploadJobDao
import com.ixvevex.cloud2.entity.UploadJobState
import com.ixvevex.cloud2.work.WorkerStatus

class ManualOneTimeUploadWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {
    private val timeLimitMs = 570 * 1000   //9.5 minute
    private val logTag: String = "ManualOneTimeUploadWorker"

    override suspend fun doWork(): Result {
        val timeLimit = timeLimitMs.toLong()
        if (DebugLog.isEnabled) {
            DebugLog.log(logTag, "$logTag run @ ${DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(System.currentTimeMillis())}")
        }
        val runningPeriodicUpload = WorkerStatus.isRunning(this, "periodic-upload")
        val runningPeriodicDelete = WorkerStatus.isRunning(this, "periodic-delete")
        val runningDelayedOneTimeUpload = WorkerStatus.isRunning(this, "delayed-onetime")

        val result = if (runningPeriodicUpload || runningPeriodicDelete || runningDelayedOneTimeUpload) {
            if (DebugLog.isEnabled) {
                DebugLog.log(logTag, "Skipped job as a worker is already running")
            }
            false
        } else {
            // Both ids default to 0, which counts as absent; if both are positive, the service
            // upload runs first and then the single job.
            val cloudServiceId = inputData.getLong("MANUAL_ONE_TIME_UPLOAD_SERVICE_ID_KEY", 0)
            val uploadJobId = inputData.getLong("MANUAL_ONE_TIME_UPLOAD_JOB_ID_KEY", 0)
            if (cloudServiceId > 0) {
                if (DebugLog.isEnabled) {
                    DebugLog.log(logTag, "Manual upload for cloudServiceId $cloudServiceId")
                }
                val cloudManager = CloudManagerProvider.instance.get(applicationContext) as CloudManager
                if (DebugLog.isEnabled) {
                    DebugLog.log("CloudManager", "uploadByCloudServiceId for cloudServiceId: $cloudServiceId")
                }
                val uploadJobRepository = cloudManager.uploadJobRepository
                val uploadJobDao = uploadJobRepository.dao as UploadJobDao
                // Jobs are filtered by the service id and by the repository's states array, so
                // jobs in any other state are left out.
                val states = uploadJobRepository.states as Array<UploadJobState>
                val uploadJobs = uploadJobDao.getByServiceAndStates(cloudServiceId, states)
                // Each of the two upload calls is handed the full 570 000 ms limit on its own.
                cloudManager.upload(timeLimit, uploadJobs, false)
            }
            if (uploadJobId > 0) {
                if (DebugLog.isEnabled) {
                    DebugLog.log(logTag, "Manual upload for uploadJobId $uploadJobId")
                }
                val cloudManager = CloudManagerProvider.instance.get(applicationContext) as CloudManager
                if (DebugLog.isEnabled) {
                    DebugLog.log("CloudManager", "uploadByItemId for uploadJobId: $uploadJobId")
                }
                val uploadJobDao = cloudManager.uploadJobRepository.dao as UploadJobDao
                // When getById gives null, no upload is made and the result stays true.
                val uploadJob = uploadJobDao.getById(uploadJobId) as UploadJob?
                if (uploadJob != null) {
                    cloudManager.upload(timeLimit, listOf(uploadJob), false)
                }
            }
            true
        }
        val output = workDataOf(
            "MANUAL_ONE_TIME_UPLOAD_RESULT_KEY" to result
        )
        // Success is returned in both cases; callers read MANUAL_ONE_TIME_UPLOAD_RESULT_KEY to
        // tell a skipped run from one that ran.
        return Result.success(output)
    }
}
