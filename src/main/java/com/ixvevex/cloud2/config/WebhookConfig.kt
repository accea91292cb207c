/*
 * Holds the settings for a webhook service: the server URL, a username, organiser options and four
 * flags (postDate, postDuration, postNote, postFile) that all default to true. Moshi turns it into
 * JSON through the adapter in the next file, and validate accepts a config only when serverUrl is
 * non-empty. Equality and hashing look only at username and serverUrl, so two configs that differ
 * only in flags or organiser settings compare equal.
 */
package com.ixvevex.cloud2.config

import androidx.annotation.Keep
import com.ixvevex.cloud2.model.ServiceProvider
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.ixvevex.cloud2.MoshiProvider

@JsonClass(generateAdapter = true)
@Keep
data class WebhookConfig(override val serviceProvider: ServiceProvider = ServiceProvider.WEB_HOOK,
                         override var username: String = "",
                         override var serverUrl: String = "",
                         override var organiserEnabled: Boolean = false,
                         override var organiserFormat: String? = "",
                         @Json(name = "postDate") var postDate: Boolean = true,
                         @Json(name = "postDuration") var postDuration: Boolean = true,
                         @Json(name = "postNote") var postNote: Boolean = true,
                         @Json(name = "postFile") var postFile: Boolean = true
) : ServiceConfig() {

    @Json(ignore = true)
    private val logTag = "WebHookConfig"

    override fun validate() = serverUrl.isNotEmpty()

    /**
     * No password is stored for this provider; the getter returns an empty string on every call.
     */
    override val password: String
        get() = ""

    override fun toJson(): String {
        return MoshiProvider.provideMoshi().adapter(WebhookConfig::class.java).toJson(this)
    }

    companion object {
        const val SERVER_CONFIG_EXAMPLE = "https://example.com\nhttps://example.com:443"
    }

    /**
     * This checks the exact class, so a subclass instance never equals a WebhookConfig. hashCode
     * below mixes the same two fields so that it stays consistent with this method.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != WebhookConfig::class.java) return false

        other as WebhookConfig

        if (username != other.username) return false
        if (serverUrl != other.serverUrl) return false

        return true
    }

    override fun hashCode(): Int {
        var result = username.hashCode()
        result = 31 * result + serverUrl.hashCode()
        return result
    }

    override fun toString(): String {
        return "WebhookConfig(serviceProvider=$serviceProvider, username='$username', serverUrl='$serverUrl', organiserEnabled=$organiserEnabled, organiserFormat=$organiserFormat, postDate=$postDate, postDuration=$postDuration, postNote=$postNote, postFile=$postFile)"
    }
}
