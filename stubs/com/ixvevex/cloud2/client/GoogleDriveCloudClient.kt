/*
 * Stand-in: the Google Drive client of the cloud services. Google Drive can't be had here (its service and sign-in
 * are outside this machine), so nothing is uploaded: each upload reports failure and stays queued,
 * and delete does nothing.
 */
package com.ixvevex.cloud2.client

import android.content.Context
import com.ixvevex.cloud2.config.GoogleDriveConfig
import com.ixvevex.cloud2.model.CloudItem

class GoogleDriveCloudClient(private val context: Context, private val config: GoogleDriveConfig) : CloudClient {
    override fun upload(item: CloudItem): Boolean = false

    override fun delete(fileName: String) {
    }
}
