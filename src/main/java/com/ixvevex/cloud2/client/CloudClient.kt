package com.ixvevex.cloud2.client

import com.ixvevex.cloud2.model.CloudItem

/** One provider's client, built by ServiceProvider.createClient for one config. */
interface CloudClient {
    /** Uploads the item's file under the item's name; true when the service took it. */
    fun upload(item: CloudItem): Boolean

    /** Deletes the file of that name from the service's folder. */
    fun delete(fileName: String)
}
