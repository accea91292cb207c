package com.ixvevex.cloud2.client

import android.content.Context
import com.ixvevex.cloud.DropboxClient
import com.ixvevex.cloud.EmailResult
import com.ixvevex.cloud.FolderNameHelper
import com.ixvevex.cloud2.config.DropBoxConfig
import com.ixvevex.cloud2.model.CloudItem

/** Dropbox through the app's Dropbox client, with the account the app linked, into the config's folder. */
class DropboxCloudClient(private val context: Context, private val config: DropBoxConfig) : CloudClient {
    private val folder = FolderNameHelper(config.remotePath).folderName

    override fun upload(item: CloudItem): Boolean {
        val file = item.file ?: return false
        return DropboxClient.isLinked() && DropboxClient.getInstance().upload(file, item.name, folder).resultCode == EmailResult.ResultCode.SUCCESS
    }

    override fun delete(fileName: String) {
        if (DropboxClient.isLinked()) {
            DropboxClient.getInstance().deleteFile(fileName, folder)
        }
    }
}
