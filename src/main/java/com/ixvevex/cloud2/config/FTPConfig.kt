/*
 * Holds the settings for one FTP server connection, with a default for every field, so an empty
 * config uses port 21 with SSL off and TLS as the protocol. validate gives the minimum
 * completeness check. equals and hashCode compare a chosen subset of the connection fields.
 * toString hides the password and private key, and toJson logs that hidden-value text through DebugLog
 * before returning the JSON built through MoshiProvider.
 */
package com.ixvevex.cloud2.config

import com.ixvevex.asr.debug.DebugLog
import com.ixvevex.cloud2.MoshiProvider

import androidx.annotation.Keep

import com.ixvevex.cloud2.client.ftp.connector.SSLProtocol
import com.ixvevex.cloud2.model.ServiceProvider

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class FTPConfig(
    override val serviceProvider: ServiceProvider = ServiceProvider.FTP,
    override var username: String = "",
    override var password: String = "",
    override var serverUrl: String = "",
    override var organiserEnabled: Boolean = false,
    override var organiserFormat: String? = "",
    @Json(name = "remotePath") var remotePath: String = "",
    @Json(name = "serverPort") var serverPort: Int = 21,
    @Json(name = "useSSL") var useSSL: Boolean = false,
    @Json(name = "isImplicit") var isImplicit: Boolean = false,
    @Json(name = "secureSocketProtocol") var secureSocketProtocol: SSLProtocol = SSLProtocol.TLS,
    @Json(name = "privateKey") var privateKey: String = "",
    @Json(name = "publicKey") var publicKey: String = "",
) : ServiceConfig() {
    @Json(ignore = true)
    private val tag = "FTPConfig"
    /**
     * Checks only for non-empty strings and a positive port. Whitespace-only credentials pass,
     * serverPort 0 fails, and remotePath and both keys may stay empty.
     */
    override fun validate(): Boolean = username.isNotEmpty() && password.isNotEmpty() && serverUrl.isNotEmpty() && serverPort > 0
    /**
     * The password and privateKey are replaced by NOT SHOWN, so this text, which toJson logs,
     * never carries them.
     */
    override fun toString(): String = "FTPConfig(serviceProvider=$serviceProvider, username='$username', password=NOT SHOWN, serverUrl='$serverUrl', organiserEnabled=$organiserEnabled, organiserFormat=$organiserFormat, remotePath='$remotePath', serverPort=$serverPort, useSSL=$useSSL, isImplicit=$isImplicit, secureSocketProtocol=$secureSocketProtocol, privateKey=NOT SHOWN, publicKey='$publicKey')"


    companion object {
        const val SERVER_CONFIG_EXAMPLE = "ftp.example.com\n127.0.0.1"
    }

    /**
     * Compares only the eight login and connection fields. Two configs that differ only in
     * serviceProvider, the organiser settings or the keys count as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        other as FTPConfig

        if (username != other.username) return false
        if (password != other.password) return false
        if (serverUrl != other.serverUrl) return false
        if (remotePath != other.remotePath) return false
        if (serverPort != other.serverPort) return false
        if (useSSL != other.useSSL) return false
        if (isImplicit != other.isImplicit) return false
        if (secureSocketProtocol != other.secureSocketProtocol) return false

        return true
    }

    /**
     * Mixes the same eight fields as equals in a multiply-by-31 chain, so equal configs get equal
     * hashes. serverPort is added as its raw int value.
     */
    override fun hashCode(): Int {
        var result = username.hashCode()
        result = 31 * result + password.hashCode()
        result = 31 * result + serverUrl.hashCode()
        result = 31 * result + remotePath.hashCode()
        result = 31 * result + serverPort
        result = 31 * result + useSSL.hashCode()
        result = 31 * result + isImplicit.hashCode()
        result = 31 * result + secureSocketProtocol.hashCode()
        return result
    }

    override fun toJson(): String {
        if (DebugLog.isEnabled()) {
            DebugLog.log(tag, "toJson  $this")
        }
        return MoshiProvider.Companion.getInstance().provideMoshi().adapter(FTPConfig::class.java).toJson(this)
    }
}
