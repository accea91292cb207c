package com.ixvevex.cloud2.client

import android.content.Context
import com.ixvevex.asr.debug.DebugLog
import com.ixvevex.cloud2.config.SFTPConfig
import com.ixvevex.cloud2.model.CloudItem
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.SftpException
import java.io.File

/** SFTP through JSch, with the password or the config's private key. */
class SftpCloudClient(private val context: Context, private val config: SFTPConfig) : CloudClient {

    private fun <T> withChannel(block: (ChannelSftp) -> T): T {
        val jsch = JSch()
        if (config.privateKey.isNotEmpty()) {
            jsch.addIdentity("sftp", config.privateKey.toByteArray(), config.publicKey.ifEmpty { null }?.toByteArray(), config.password.toByteArray())
        }
        // A server's key is kept at first use; a later connection showing another key fails.
        val knownHosts = File(context.filesDir, "sftp_known_hosts").apply { createNewFile() }
        jsch.setKnownHosts(knownHosts.path)
        val host = if (config.serverPort == 22) config.serverUrl else "[${config.serverUrl}]:${config.serverPort}"
        val session = jsch.getSession(config.username, config.serverUrl, config.serverPort)
        session.setPassword(config.password)
        session.setConfig("StrictHostKeyChecking", if (jsch.hostKeyRepository.getHostKey(host, null).isNullOrEmpty()) "no" else "yes")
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
