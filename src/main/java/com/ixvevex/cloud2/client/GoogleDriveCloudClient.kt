package com.ixvevex.cloud2.client

import android.content.Context
import com.google.api.client.http.FileContent
import com.google.api.services.drive.model.File
import com.ixvevex.asr.debug.DebugLog
import com.ixvevex.cloud.FolderNameHelper
import com.ixvevex.cloud.UploadTask
import com.ixvevex.cloud2.config.GoogleDriveConfig
import com.ixvevex.cloud2.model.CloudItem
import java.io.IOException

/** Google Drive through the app's Drive REST calls, with the account the app linked, into the config's folder. */
class GoogleDriveCloudClient(private val context: Context, private val config: GoogleDriveConfig) : CloudClient {
    private val folder = FolderNameHelper(config.remotePath).folderName

    override fun upload(item: CloudItem): Boolean {
        val file = item.file ?: return false
        val token = UploadTask.token(context) ?: return false
        return try {
            val drive = UploadTask.drive(context, token)
            var parent = "root"
            for (part in folder.split("/")) {
                parent = UploadTask.findFolder(drive, parent, part)
                    ?: drive.files().create(File().setName(part).setMimeType("application/vnd.google-apps.folder").setParents(listOf(parent))).execute().id
            }
            drive.files().create(File().setName(item.name).setParents(listOf(parent)), FileContent(item.getGoogleDriveCorrectedMime(), file)).execute()
            true
        } catch (e: IOException) {
            DebugLog.logException(e)
            false
        }
    }

    override fun delete(fileName: String) {
        val token = UploadTask.token(context) ?: return
        try {
            val drive = UploadTask.drive(context, token)
            var parent: String? = "root"
            for (part in folder.split("/")) {
                parent = parent?.let { UploadTask.findFolder(drive, it, part) }
            }
            parent ?: return
            for (found in drive.files().list().setQ("name='${fileName.replace("'", "\\'")}' and '$parent' in parents").execute().files) {
                drive.files().delete(found.id).execute()
            }
        } catch (e: IOException) {
            DebugLog.logException(e)
        }
    }
}
