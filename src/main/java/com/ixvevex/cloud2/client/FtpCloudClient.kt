package com.ixvevex.cloud2.client

import android.content.Context
import com.ixvevex.cloud.CloudFile
import com.ixvevex.cloud.EmailResult
import com.ixvevex.cloud.FtpConfig
import com.ixvevex.cloud2.config.FTPConfig
import com.ixvevex.cloud2.model.CloudItem
import com.ixvevex.cloud.FtpCloudClient as FtpConnection

/** FTP, FTPS (implicit) or FTPES (explicit) through the app's commons-net FTP client. */
class FtpCloudClient(private val context: Context, private val config: FTPConfig) : CloudClient {

    private fun connection(): FtpConnection? {
        val ftpConfig = FtpConfig()
        ftpConfig.protocol = if (!config.useSSL) "FTP" else if (config.isImplicit) "FTPS" else "FTPES"
        ftpConfig.serverAddress = "ftp://${config.serverUrl}:${config.serverPort}"
        ftpConfig.username = config.username
        ftpConfig.password = config.password
        val connection = FtpConnection(ftpConfig, config.remotePath, null)
        return if (connection.connect() == EmailResult.ResultCode.SUCCESS) connection else null
    }

    override fun upload(item: CloudItem): Boolean {
        val file = item.file ?: return false
        val connection = connection() ?: return false
        try {
            if (!connection.changeFolder()) {
                return false
            }
            val cloudFile = CloudFile(file)
            cloudFile.remoteName = item.name
            return connection.upload(cloudFile).resultCode == EmailResult.ResultCode.SUCCESS
        } finally {
            connection.disconnect()
        }
    }

    override fun delete(fileName: String) {
        val connection = connection() ?: return
        connection.delete(fileName)
        connection.disconnect()
    }
}
