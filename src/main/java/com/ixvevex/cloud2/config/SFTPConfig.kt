/*
 * Holds the settings for one SFTP server connection as a Moshi-serialisable data class that fills
 * the ServiceConfig contract. Equality and hashing look only at the connection fields. validate()
 * checks the required ones, toString() masks the secrets, and toJson() hands the whole object to
 * the Moshi adapter for this class.
 */
package com.ixvevex.cloud2.config

import com.ixvevex.cloud2.MoshiProvider

import androidx.annotation.Keep
import com.ixvevex.cloud2.model.ServiceProvider
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class SFTPConfig(
    override val serviceProvider: ServiceProvider = ServiceProvider.SFTP,
    override var username: String = "",
    override var password: String = "",
    override var serverUrl: String = "",
    override var organiserEnabled: Boolean = false,
    override var organiserFormat: String? = "",
    @Json(name = "remotePath")
    var remotePath: String = "",

    @Json(name = "serverPort")
    var serverPort: Int = 22,

    @Json(name = "privateKey")
    var privateKey: String = "",

    @Json(name = "publicKey")
    var publicKey: String = ""

) : ServiceConfig() {
    @Json(ignore = true)
    private val logTag = "SFTPConfig"


    override fun equals(other: Any?): Boolean {
        // Only connection-relevant fields take part in equality
        if (this === other) return true
        if (SFTPConfig::class.java != other?.javaClass) return false

        other as SFTPConfig
        return username == other.username &&
                password == other.password &&
                serverUrl == other.serverUrl &&
                remotePath == other.remotePath &&
                serverPort == other.serverPort
    }

    /**
     * hashCode folds the same five fields as equals, using the 31 multiplier, so configs that are
     * equal also hash alike. privateKey, publicKey and the organiser settings change neither
     * result.
     */
    override fun hashCode(): Int =
        (((username.hashCode() * 31 + password.hashCode()) * 31 + serverUrl.hashCode()) * 31 +
                remotePath.hashCode()) * 31 + serverPort

    /**
     * A freshly defaulted config fails here because username, password and serverUrl start empty.
     * remotePath and the key fields are not checked.
     */
    override fun validate(): Boolean =
        username.isNotEmpty() && password.isNotEmpty() && serverUrl.isNotEmpty() && serverPort > 0


    /**
     * The password and private key are masked here, while the other fields print as they are.
     */
    override fun toString(): String = "SFTPConfig(" +
            "serviceProvider=$serviceProvider, " +
            "username='$username', " +
            "password=NOT_SHOWN, " +
            "serverUrl='$serverUrl', " +
            "organiserEnabled=$organiserEnabled, " +
            "organiserFormat=$organiserFormat, " +
            "remotePath='$remotePath', " +
            "serverPort=$serverPort, " +
            "privateKey=NOT_SHOWN, " +
            "publicKey='$publicKey')"

    /**
     * Moshi resolves SFTPConfigJsonAdapter for this class, and that adapter writes every field,
     * secrets included, unlike toString.
     */
    override fun toJson(): String = MoshiProvider.provideMoshi().adapter(SFTPConfig::class.java).toJson(this)

    companion object {
        const val SERVER_CONFIG_EXAMPLE = """sftp.example.com
127.0.0.1"""
    }

}
