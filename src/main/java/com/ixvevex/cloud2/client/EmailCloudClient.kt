package com.ixvevex.cloud2.client

import android.content.Context
import com.ixvevex.cloud.EmailResult
import com.ixvevex.cloud.EmailServiceRegistry
import com.ixvevex.cloud2.config.EMAILConfig
import com.ixvevex.cloud2.model.CloudItem

/** Mails each recording as an attachment through the app's SMTP sender, to the server of the chosen preset. */
class EmailCloudClient(private val context: Context, private val config: EMAILConfig) : CloudClient {

    override fun upload(item: CloudItem): Boolean {
        val smtp = config.getSMTPConfig()
        val oauth = smtp.useOAuth && !config.oAuthToken.isNullOrEmpty()
        return EmailServiceRegistry.send(
            "${smtp.smtpServer}:${smtp.smtpPort}", config.username, if (oauth) config.oAuthToken else config.password, oauth,
            config.from, config.to, config.subject?.ifEmpty { null } ?: item.name, config.message, item.file, item.name
        ).resultCode == EmailResult.ResultCode.SUCCESS
    }

    /** Sent mail can't be called back. */
    override fun delete(fileName: String) {
    }
}
