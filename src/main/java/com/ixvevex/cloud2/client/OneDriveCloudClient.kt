package com.ixvevex.cloud2.client

import android.content.Context
import com.ixvevex.cloud.EmailResult
import com.ixvevex.cloud.FolderNameHelper
import com.ixvevex.cloud.UploadJob
import com.ixvevex.cloud.onedrive.OneDriveClients
import com.ixvevex.cloud.onedrive.OneDriveSyncJob
import com.ixvevex.cloud2.config.OneDriveConfig
import com.ixvevex.cloud2.model.CloudItem

/** OneDrive through the app's OneDrive upload session, with the account the app signed in, into the config's folder. */
class OneDriveCloudClient(private val context: Context, private val config: OneDriveConfig) : CloudClient {
    private val folder = FolderNameHelper(config.remotePath).folderName

    override fun upload(item: CloudItem): Boolean {
        val file = item.file ?: return false
        val job = UploadJob(file)
        job.remoteName = item.name
        return OneDriveSyncJob(OneDriveClients.create(context)).upload(job, folder).resultCode == EmailResult.ResultCode.SUCCESS
    }

    override fun delete(fileName: String) {
        OneDriveSyncJob(OneDriveClients.create(context)).delete(fileName, folder)
    }
}
