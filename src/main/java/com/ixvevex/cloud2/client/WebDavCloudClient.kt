package com.ixvevex.cloud2.client

import android.content.Context
import com.ixvevex.cloud.EmailResult
import com.ixvevex.cloud.UploadJob
import com.ixvevex.cloud.WebDavClient
import com.ixvevex.cloud.WebDavConfig
import com.ixvevex.cloud2.config.WebDAVConfig
import com.ixvevex.cloud2.model.CloudItem

/** WebDAV through the app's WebDAV client (basic authentication, MKCOL, PUT, DELETE). */
class WebDavCloudClient(private val context: Context, private val config: WebDAVConfig) : CloudClient {

    private fun client(): WebDavClient {
        val webDavConfig = WebDavConfig()
        webDavConfig.url = config.serverUrl
        webDavConfig.username = config.username
        webDavConfig.password = config.password
        return WebDavClient(webDavConfig, config.remotePath, null)
    }

    override fun upload(item: CloudItem): Boolean {
        val file = item.file ?: return false
        val job = UploadJob(file)
        job.remoteName = item.name
        return client().upload(job).resultCode == EmailResult.ResultCode.SUCCESS
    }

    override fun delete(fileName: String) {
        client().delete(fileName)
    }
}
