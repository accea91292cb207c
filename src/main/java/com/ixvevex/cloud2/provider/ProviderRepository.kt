package com.ixvevex.cloud2.provider

import android.content.Context
import com.ixvevex.cloud2.client.CloudClient
import com.ixvevex.cloud2.manager.CloudManager
import com.ixvevex.cloud2.manager.CloudManagerProvider

/** The providers' side of removed recordings: deletes them from the services that delete in the cloud. */
class ProviderRepository(private val cloudManager: CloudManager) {

    /** Deletes the queued files from each enabled service with cloud delete on and the organiser off,
     * service by service until timeLimit; the queue is emptied once every service had its turn. */
    fun removeRemovedFiles(timeLimit: Long) {
        val start = System.currentTimeMillis()
        val dao = cloudManager.deleteQueueRepository.dao
        val items = dao.getAll()
        for (service in cloudManager.cloudServiceRepository.getAll()) {
            if (System.currentTimeMillis() - start >= timeLimit) {
                return
            }
            if (service.isEnabled && service.isCloudDeleteEnabled && !service.serviceConfig.organiserEnabled) {
                val client = service.serviceProvider.createClient<CloudClient>(cloudManager.context, service.serviceConfig)
                items.forEach { client.delete(it.fileName) }
            }
        }
        dao.deleteAll()
    }

    class InstanceHolder {
        fun get(context: Context) = ProviderRepository(CloudManagerProvider.instance.get(context) as CloudManager)
    }

    companion object {
        val instanceHolder = InstanceHolder()
    }
}
