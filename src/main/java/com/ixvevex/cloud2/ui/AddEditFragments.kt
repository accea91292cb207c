package com.ixvevex.cloud2.ui

import android.text.InputType
import com.ixvevex.asr.R
import com.ixvevex.cloud2.client.email.smtp.CustomSMTP
import com.ixvevex.cloud2.client.email.smtp.SMTPConfig
import com.ixvevex.cloud2.config.EMAILConfig
import com.ixvevex.cloud2.config.FTPConfig
import com.ixvevex.cloud2.config.LocalConfig
import com.ixvevex.cloud2.config.OpenAiWhisperConfig
import com.ixvevex.cloud2.config.SFTPConfig
import com.ixvevex.cloud2.config.ServiceConfig
import com.ixvevex.cloud2.config.WebDAVConfig
import com.ixvevex.cloud2.config.WebhookConfig

private val server = BaseAddEditFragment.Field("serverUrl", R.string.cloud2_server, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
private val port = BaseAddEditFragment.Field("serverPort", R.string.cloud2_port, InputType.TYPE_CLASS_NUMBER)
private val username = BaseAddEditFragment.Field("username", R.string.cloud2_username)
private val password = BaseAddEditFragment.Field("password", R.string.cloud2_password, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
private val remotePath = BaseAddEditFragment.Field("remotePath", R.string.cloud2_remote_path)

class FtpAddEditFragment : BaseAddEditFragment() {
    override val fields = listOf(server, port, username, password, remotePath)

    override fun createConfig(values: Map<String, String>) = FTPConfig(
        serverUrl = values.getValue("serverUrl"), serverPort = values.getValue("serverPort").toIntOrNull() ?: 21,
        username = values.getValue("username"), password = values.getValue("password"), remotePath = values.getValue("remotePath")
    )

    override fun readConfig(config: ServiceConfig) = (config as FTPConfig).let {
        mapOf("serverUrl" to it.serverUrl, "serverPort" to it.serverPort.toString(), "username" to it.username, "password" to it.password, "remotePath" to it.remotePath)
    }
}

class SftpAddEditFragment : BaseAddEditFragment() {
    override val fields = listOf(server, port, username, password, remotePath)

    override fun createConfig(values: Map<String, String>) = SFTPConfig(
        serverUrl = values.getValue("serverUrl"), serverPort = values.getValue("serverPort").toIntOrNull() ?: 22,
        username = values.getValue("username"), password = values.getValue("password"), remotePath = values.getValue("remotePath")
    )

    override fun readConfig(config: ServiceConfig) = (config as SFTPConfig).let {
        mapOf("serverUrl" to it.serverUrl, "serverPort" to it.serverPort.toString(), "username" to it.username, "password" to it.password, "remotePath" to it.remotePath)
    }
}

class WebDavAddEditFragment : BaseAddEditFragment() {
    override val fields = listOf(server, username, password, remotePath)

    override fun createConfig(values: Map<String, String>) = WebDAVConfig(
        serverUrl = values.getValue("serverUrl"), username = values.getValue("username"),
        password = values.getValue("password"), remotePath = values.getValue("remotePath")
    )

    override fun readConfig(config: ServiceConfig) = (config as WebDAVConfig).let {
        mapOf("serverUrl" to it.serverUrl, "username" to it.username, "password" to it.password, "remotePath" to it.remotePath)
    }
}

class WebhookAddEditFragment : BaseAddEditFragment() {
    override val fields = listOf(BaseAddEditFragment.Field("serverUrl", R.string.cloud2_webhook_url, server.inputType), username)

    override fun createConfig(values: Map<String, String>) =
        WebhookConfig(serverUrl = values.getValue("serverUrl"), username = values.getValue("username"))

    override fun readConfig(config: ServiceConfig) = (config as WebhookConfig).let {
        mapOf("serverUrl" to it.serverUrl, "username" to it.username)
    }
}

/** E-mail through the SMTP server given as host:port (a custom SMTP config). */
class EmailAddEditFragment : BaseAddEditFragment() {
    override val fields = listOf(
        server, username, password,
        BaseAddEditFragment.Field("from", R.string.cloud2_from, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS),
        BaseAddEditFragment.Field("to", R.string.cloud2_to, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
    )

    override fun createConfig(values: Map<String, String>) = EMAILConfig(
        serverUrl = values.getValue("serverUrl"), username = values.getValue("username"), password = values.getValue("password"),
        from = values.getValue("from"), to = values.getValue("to"), smtpConfigId = SMTPConfig.ID.CUSTOM,
        customSmtpConfig = CustomSMTP(
            displayName = values.getValue("serverUrl"), smtpServer = values.getValue("serverUrl").substringBefore(':'),
            smtpPort = values.getValue("serverUrl").substringAfter(':', "587")
        )
    )

    override fun readConfig(config: ServiceConfig) = (config as EMAILConfig).let {
        mapOf("serverUrl" to (it.serverUrl ?: ""), "username" to it.username, "password" to it.password, "from" to it.from, "to" to it.to)
    }
}

class LocalAddEditFragment : BaseAddEditFragment() {
    override val fields = listOf(BaseAddEditFragment.Field("serverUrl", R.string.cloud2_folder_uri, server.inputType))

    override fun createConfig(values: Map<String, String>) = LocalConfig(serverUrl = values.getValue("serverUrl"))

    override fun readConfig(config: ServiceConfig) = mapOf("serverUrl" to ((config as LocalConfig).serverUrl))
}

class OpenAiWhisperAddEditFragment : BaseAddEditFragment() {
    override val fields = listOf(BaseAddEditFragment.Field("password", R.string.cloud2_api_key, password.inputType))

    override fun createConfig(values: Map<String, String>) = OpenAiWhisperConfig(password = values.getValue("password"))

    override fun readConfig(config: ServiceConfig) = mapOf("password" to (config as OpenAiWhisperConfig).password)
}
