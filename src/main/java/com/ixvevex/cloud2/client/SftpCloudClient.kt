package com.ixvevex.cloud2.client

import android.content.Context
import com.ixvevex.asr.debug.DebugLog
import com.ixvevex.cloud2.config.SFTPConfig
import com.ixvevex.cloud2.model.CloudItem
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.SftpException

/** SFTP through JSch, with the password or the config's private key. */
class SftpCloudClient(private val context: Context, private val config: SFTPConfig) : CloudClient {

    private fun <T> withChannel(block: (ChannelSftp) -> T): T {
        val jsch = JSch()
        if (config.privateKey.isNotEmpty()) {
            jsch.addIdentity("sftp", config.privateKey.toByteArray(), config.publicKey.ifEmpty { null }?.toByteArray(), config.password.toByteArray())
        }
        val session = jsch.getSession(config.username, config.serverUrl, config.serverPort)
        session.setPassword(config.password)
        session.setConfig("StrictHostKeyChecking", "no")
        session.connect(15000)
        try {
            val channel = session.openChannel("sftp") as ChannelSftp
            channel.connect(15000)
            try {
                if (config.remotePath.isNotEmpty()) {
                    channel.cd(config.remotePath)
                }
                return block(channel)
            } finally {
                channel.disconnect()
            }
        } finally {
            session.disconnect()
        }
    }

    override fun upload(item: CloudItem): Boolean {
        val file = item.file ?: return false
        return try {
            withChannel { it.put(file.absolutePath, item.name); true }
        } catch (e: JSchException) {
            DebugLog.logException(e)
            false
        } catch (e: SftpException) {
            DebugLog.logException(e)
            false
        }
    }

    override fun delete(fileName: String) {
        try {
            withChannel { it.rm(fileName) }
        } catch (e: SftpException) {
            DebugLog.logException(e)
        } catch (e: JSchException) {
            DebugLog.logException(e)
        }
    }
}
