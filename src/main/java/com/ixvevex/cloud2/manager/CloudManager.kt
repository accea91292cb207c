package com.ixvevex.cloud2.manager

import android.content.Context
import com.ixvevex.asr.debug.DebugLog
import com.ixvevex.cloud2.client.CloudClient
import com.ixvevex.cloud2.db.DB
import com.ixvevex.cloud2.entity.UploadJob
import com.ixvevex.cloud2.entity.UploadJobState
import com.ixvevex.cloud2.repository.CloudServiceRepo
import com.ixvevex.cloud2.repository.DeleteQueueRepository
import com.ixvevex.cloud2.repository.UploadJobRepository

/** Runs the upload queue: each job goes to its service's client, and its state records the outcome. */
class CloudManager(val context: Context) {
    private val logTag = "CloudManager"
    private val db = DB.getInstance(context)
    val uploadJobRepository = UploadJobRepository(db.uploadJobDao())
    val deleteQueueRepository = DeleteQueueRepository(db.deleteJobDao())
    val cloudServiceRepository = CloudServiceRepo(db.cloudServiceDao())

    fun runUploadQueue(timeLimit: Long, delayed: Boolean) {
        if (DebugLog.isEnabled()) {
            DebugLog.log(logTag, "runUploadQueue delayed: $delayed")
        }
        upload(timeLimit, uploadJobRepository.dao.getByStates(uploadJobRepository.states), delayed)
    }

    /** Uploads the jobs of enabled services until the time limit (0 for none) is reached. */
    fun upload(timeLimit: Long, uploadJobs: List<UploadJob>, delayed: Boolean) {
        val start = System.currentTimeMillis()
        val services = cloudServiceRepository.getAll().associateBy { it.id }
        for (job in uploadJobs) {
            if (timeLimit > 0 && System.currentTimeMillis() - start >= timeLimit) {
                break
            }
            val service = services[job.cloudServiceId] ?: continue
            if (!service.isEnabled) {
                continue
            }
            val uploaded = try {
                service.serviceProvider.createClient<CloudClient>(context, service.serviceConfig).upload(job.cloudItem)
            } catch (e: Exception) {
                DebugLog.logException(e)
                false
            }
            if (DebugLog.isEnabled()) {
                DebugLog.log(logTag, "Upload of ${job.cloudItem.name} to ${service.serviceProvider}: $uploaded")
            }
            job.state = if (uploaded) UploadJobState.UPLOADED else UploadJobState.FAILED
            uploadJobRepository.dao.update(job)
        }
    }
}

/** Hands out the one CloudManager. */
class CloudManagerProvider {
    @Volatile
    private var cloudManager: CloudManager? = null

    fun get(context: Context): Any = cloudManager ?: synchronized(this) {
        cloudManager ?: CloudManager(context.applicationContext).also { cloudManager = it }
    }

    companion object {
        val instance = CloudManagerProvider()
    }
}
