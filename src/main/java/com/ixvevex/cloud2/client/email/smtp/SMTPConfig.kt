/*
 * Defines one SMTP provider's settings as abstract properties that Moshi maps by their @Json
 * names. Equality and hashing use id alone, so entries match by provider whatever their server or
 * port. The companion builds the spinner list in UI order, from a placeholder entry to a custom
 * one.
 */
package com.ixvevex.cloud2.client.email.smtp

import androidx.annotation.Keep
import com.squareup.moshi.Json

abstract class SMTPConfig {
    @Json(ignore = true)
    val PORT_587 = "587"

    @Json(ignore = true)
    val PORT_465 = "465"

    @Json(name = "displayName")
    abstract val displayName: String
    @Json(name = "id")
    abstract val id: ID

    @Json(name = "smtpServer")
    abstract val smtpServer: String
    @Json(name = "encryption")
    abstract val encryption: SMTPEncryption
    @Json(name = "useOAuth")
    abstract val useOAuth: Boolean
    @Json(name = "smtpPort")
    abstract val smtpPort: String

    //in MB
    @Json(name = "maximumAttachmentSizeInMB")
    abstract val maximumAttachmentSizeInMB: Int
    @Json(name = "acceptAllCerts")
    abstract val acceptAllCerts: Boolean

    @Keep
    enum class ID {
        DUMMY_FOR_UI, APPLE, GMAIL, GMX, HOTMAIL, MAILRU, YAHOO, YANDEX, CUSTOM
    }


    /**
     * Two objects of the same runtime class with the same id are equal even if their server, port
     * or flags differ; hashCode also uses only id, which keeps the two consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as SMTPConfig
        return id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return "SMTPConfig(PORT_587='$PORT_587', PORT_465='$PORT_465', displayName='$displayName', id=$id, smtpServer='$smtpServer', encryption=$encryption, useOAuth=$useOAuth, smtpPort='$smtpPort', maximumAttachmentSizeInMB=$maximumAttachmentSizeInMB, acceptAllCerts=$acceptAllCerts)"
    }

    companion object {
        /**
         * This order is what will be in the UI
         */
        @JvmStatic
        fun getAllForSpinner(selectString: String, customSmtpString: String): List<SMTPConfig> = listOf(
            DummySMTP(selectString),
            AppleSMTP(),
            GmailSMTP(),
            GmxSMTP(),
            HotmailSMTP(),
            MailRuSMTP(),
            YahooSMTP(),
            YandexSMTP(),
            CustomSMTP(customSmtpString)
        )

    }
}
