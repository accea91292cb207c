/*
 * Holds an SMTP server configuration set by the user. It can be serialized through a generated
 * Moshi adapter or through kotlinx.serialization, using the same field names. Every constructor
 * field has a default, so an instance can be created empty and filled in later.
 */
package com.ixvevex.cloud2.client.email.smtp

import com.squareup.moshi.JsonClass
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@JsonClass(generateAdapter = true)
@Serializable
data class CustomSMTP(
    @SerialName("displayName")
    override var displayName: String = "",
    @SerialName("smtpServer")
    override var smtpServer: String = "",
    @SerialName("encryption")
    override var encryption: SMTPEncryption = SMTPEncryption.PLAIN,
    @SerialName("useOAuth")
    override var useOAuth: Boolean = false,
    @SerialName("smtpPort")
    override var smtpPort: String = "",
    @SerialName("acceptAllCerts")
    override var acceptAllCerts: Boolean = false
) : SMTPConfig() {
    /**
     * Both values are fixed for every custom configuration and cannot be set by the caller.
     */
    override val maximumAttachmentSizeInMB: Int = 50
    override val id: SMTPConfig.ID = SMTPConfig.ID.CUSTOM
}
