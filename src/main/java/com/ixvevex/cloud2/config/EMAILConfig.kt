/*
 * EMAILConfig holds the settings for sending by email: login credentials, sender and recipient,
 * message text, and which SMTP server setup to use. getSMTPConfig turns smtpConfigId into a
 * concrete SMTPConfig, and for CUSTOM it returns the user-supplied customSmtpConfig. toJson
 * serializes the whole object through the shared Moshi instance. equals and hashCode look only at
 * the credentials, so two configs that differ in addresses or SMTP choice still count as equal.
 */
package com.ixvevex.cloud2.config

import androidx.annotation.Keep
import com.ixvevex.cloud2.client.email.smtp.AppleSMTP
import com.ixvevex.cloud2.client.email.smtp.CustomSMTP
import com.ixvevex.cloud2.client.email.smtp.DummySMTP
import com.ixvevex.cloud2.client.email.smtp.GmailSMTP
import com.ixvevex.cloud2.client.email.smtp.GmxSMTP
import com.ixvevex.cloud2.client.email.smtp.HotmailSMTP
import com.ixvevex.cloud2.client.email.smtp.MailRuSMTP
import com.ixvevex.cloud2.client.email.smtp.SMTPConfig
import com.ixvevex.cloud2.client.email.smtp.YahooSMTP
import com.ixvevex.cloud2.client.email.smtp.YandexSMTP
import com.ixvevex.cloud2.model.ServiceProvider
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.ixvevex.asr.debug.Logger
import com.ixvevex.cloud2.MoshiProvider

@Keep
@JsonClass(generateAdapter = true)
data class EMAILConfig(
    // ServiceConfig properties
    override val serviceProvider: ServiceProvider = ServiceProvider.EMAIL,
    override var username: String = "",
    override var password: String = "",
    override var serverUrl: String? = "",
    override var organiserEnabled: Boolean = false,
    override var organiserFormat: String? = "",

    // Email specific properties
    var smtpConfigId: SMTPConfig.ID = SMTPConfig.ID.DUMMY_FOR_UI,
    @Json(name = "from") var from: String = "",
    @Json(name = "to") var to: String = "",
    @Json(name = "oAuthToken") var oAuthToken: String? = "",
    @Json(name = "subject") var subject: String? = "",
    @Json(name = "message") var message: String? = "",
    @Json(name = "customSmtpConfig") var customSmtpConfig: CustomSMTP? = null

) : ServiceConfig() {

    /**
     * Ignored by Moshi, so the tag is never written to or read from JSON.
     */
    @Json(ignore = true)
    private val logTag = "EMAILConfig"

    /**
     * Only the four strings are checked, so passing validate does not mean getSMTPConfig will
     * succeed: a CUSTOM selection with a null customSmtpConfig passes here and still throws there.
     */
    override fun validate(): Boolean {
        return username.isNotEmpty() && password.isNotEmpty() && from.isNotEmpty()  && to.isNotEmpty()
    }

    /**
     * Gets the SMTPConfig object corresponding to the selected smtpConfigId
     * @return The SMTPConfig object for the selected ID
     * @throws IllegalArgumentException if no SMTPConfig is available for the smtpConfigId
     */
    fun getSMTPConfig(): SMTPConfig {
        // The string comes from the overridden toString, so the password is masked in the log.
        if (Logger.isEnabled()) Logger.log(logTag, "getSMTPConfig for $this")
        // A when used as an expression over an enum must cover every constant, so a new
        // SMTPConfig.ID will not compile until it gets a branch here; each call builds a new
        // preset object.
        val config = when (smtpConfigId) {
            SMTPConfig.ID.DUMMY_FOR_UI -> DummySMTP()
            SMTPConfig.ID.APPLE -> AppleSMTP()
            SMTPConfig.ID.GMAIL -> GmailSMTP()
            SMTPConfig.ID.GMX -> GmxSMTP()
            SMTPConfig.ID.HOTMAIL -> HotmailSMTP()
            SMTPConfig.ID.MAILRU -> MailRuSMTP()
            SMTPConfig.ID.YAHOO -> YahooSMTP()
            SMTPConfig.ID.YANDEX -> YandexSMTP()
            SMTPConfig.ID.CUSTOM -> customSmtpConfig
        }
        if (Logger.isEnabled()) Logger.log(logTag, "SMTPConfig found: $config")
        // CUSTOM is the only branch that can give null, so this throws only when CUSTOM is chosen
        // and customSmtpConfig is null.
        return requireNotNull(config) { "Cannot find SMTPConfig for: $smtpConfigId" }
    }

    override fun toJson(): String {
        // The adapter is looked up again from the shared Moshi on every call rather than kept in
        // the instance.
        return MoshiProvider.getInstance().provideMoshi().adapter(EMAILConfig::class.java).toJson(this)
    }

    override fun toString(): String {
        return "EMAILConfig(" +
                "serviceProvider=$serviceProvider, " +
                "username='$username', " +
                "password=NOT SHOWN, " + // Masked for security
                "serverUrl=$serverUrl, " +
                "organiserEnabled=$organiserEnabled, " +
                "organiserFormat=$organiserFormat, " +
                "smtpConfigId=$smtpConfigId, " +
                "from='$from', " +
                "to='$to', " +
                "oAuthToken=$oAuthToken, " +
                "subject=$subject, " +
                "message=$message, " +
                "customSmtpConfig=$customSmtpConfig" +
                ")"
    }

    /**
     * Because of this, sets and map keys treat a copy with a different from, to or smtpConfigId as
     * the same config.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as EMAILConfig

        // Only username and password decide equality
        if (username != other.username) return false
        if (password != other.password) return false

        return true
    }

    /**
     * Hashes the same two fields that equals compares, so equal configs always get equal hashes.
     */
    override fun hashCode(): Int {
        var result = username.hashCode()
        result = 31 * result + password.hashCode()
        return result
    }
}
