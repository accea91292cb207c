/*
 * Stand-in: the OneDrive client of the cloud services. OneDrive can't be had here (its service and sign-in
 * are outside this machine), so nothing is uploaded: each upload reports failure and stays queued,
 * and delete does nothing.
 */
package com.ixvevex.cloud2.client

import android.content.Context
import com.ixvevex.cloud2.config.OneDriveConfig
import com.ixvevex.cloud2.model.CloudItem

class OneDriveCloudClient(private val context: Context, private val config: OneDriveConfig) : CloudClient {
    override fun upload(item: CloudItem): Boolean = false

    override fun delete(fileName: String) {
    }
}
