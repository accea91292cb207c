package com.ixvevex.cloud2.repository

import com.ixvevex.cloud2.db.CloudServiceDao
import com.ixvevex.cloud2.db.DeleteJobDao
import com.ixvevex.cloud2.db.UploadJobDao
import com.ixvevex.cloud2.entity.CloudService
import com.ixvevex.cloud2.entity.UploadJobState
import com.ixvevex.cloud2.model.ServiceProvider

/** The upload queue; states are those a job is (still) to be uploaded in. */
class UploadJobRepository(val dao: UploadJobDao) {
    val states: Array<UploadJobState> = arrayOf(UploadJobState.PENDING, UploadJobState.FAILED)
}

/** The files to delete from the cloud services. */
class DeleteQueueRepository(val dao: DeleteJobDao)

/** The configured cloud services. */
class CloudServiceRepo(val dao: CloudServiceDao) {
    fun getAll(): List<CloudService> = dao.getAll()

    fun countConfigs(serviceProvider: ServiceProvider): Int = dao.countConfigs(serviceProvider.value)
}
