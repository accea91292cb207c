/*
 * Describes a local storage destination whose only meaningful setting is a document-tree URI held
 * in serverUrl. Username and password are fixed empty strings, validation only checks that a URI
 * is set, and equality and hashing depend on serverUrl alone. getURLDecodedPathRemovingRoot turns
 * known document-tree URIs into readable slash paths.
 */
package com.ixvevex.cloud2.config

import android.net.Uri
import androidx.annotation.Keep
import com.ixvevex.cloud2.model.ServiceProvider
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.net.URLDecoder
import java.nio.charset.Charset
import com.ixvevex.cloud2.MoshiProvider
import com.ixvevex.asr.debug.Logger.log as debug
import com.ixvevex.asr.debug.Logger.isDebug
import com.ixvevex.asr.debug.Logger.logException

@Keep
@JsonClass(generateAdapter = true)
data class LocalConfig(
    override val serviceProvider: ServiceProvider = ServiceProvider.LOCAL,
    override var serverUrl: String = "",
    override var organiserEnabled: Boolean = false,
    override var organiserFormat: String? = "",

    ) : ServiceConfig() {


    /**
     * Log tag, excluded from JSON.
     */
    @Json(ignore = true)
    private val tag: String = "LocalConfig"

    override val username: String
        get() = ""
    override val password: String
        get() = ""


    /**
     * Returns null, after logging, if parsing throws.
     */
    fun getServerUrlAsUri(): Uri? {
        return try {
            Uri.parse(serverUrl)
        } catch (e: Exception) {
            logException(e)
            null
        }
    }


    override fun validate(): Boolean {
        return serverUrl.isNotEmpty()

    }

    fun getURLDecodedPathRemovingRoot(): String {
        val charset = Charsets.UTF_8
        val supportsDecodingWithEncoding: Boolean = Charset.isSupported(charset.name())
        return if (serverUrl.contains("content://com.android.providers.downloads.documents/tree/")) {
            val path = serverUrl.replace("content://com.android.providers.downloads.documents/tree/", "/")
            if (supportsDecodingWithEncoding) {
                URLDecoder.decode(path, charset.name())
            } else {
                URLDecoder.decode(path)
            }
        } else if (serverUrl.contains("primary")) {
            val path = serverUrl.replace("content://com.android.externalstorage.documents/tree/primary%3A", "/")
            if (supportsDecodingWithEncoding) {
                URLDecoder.decode(path, charset.name())
            } else {
                URLDecoder.decode(path)
            }
        } else {
            val path = serverUrl.replace("content://com.android.externalstorage.documents/tree/", "/").replaceFirst("%3A", "/")
            if (supportsDecodingWithEncoding) {
                URLDecoder.decode(path, charset.name())
            } else {
                URLDecoder.decode(path)
            }
        }
    }

    /**
     * Only serverUrl is compared, so configs that differ only in organiser settings count as
     * equal; hashCode matches this.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LocalConfig

        if (serverUrl != other.serverUrl) return false
        return true
    }

    override fun hashCode(): Int {
        return serverUrl.hashCode()
    }

    override fun toJson(): String {
        // The JSON is built a second time just for the debug log.
        if (isDebug()) {
            debug(tag, "toJson  " + MoshiProvider.provideMoshi().adapter(LocalConfig::class.java).toJson(this))
        }
        return MoshiProvider.provideMoshi().adapter(LocalConfig::class.java).toJson(this)
    }
}
