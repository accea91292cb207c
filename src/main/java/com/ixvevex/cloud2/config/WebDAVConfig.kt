/*
 * Holds the settings for connecting to a WebDAV server and serialises them to JSON through the
 * app's shared Moshi instance. Credentials, server address and organiser options come from
 * ServiceConfig overrides, while remotePath and usePreemptiveAuth are WebDAV-specific and written
 * under their own JSON names. validate checks only that the credentials and server URL are
 * non-empty. Equality and hashing look at only four connection values.
 */
package com.ixvevex.cloud2.config

import androidx.annotation.Keep
import com.ixvevex.cloud2.model.ServiceProvider
import com.ixvevex.cloud2.MoshiProvider
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class WebDAVConfig(
    override val serviceProvider: ServiceProvider = ServiceProvider.WEB_DAV,
    //Overrides
    override var username: String = "",
    override var password: String = "",
    override var serverUrl: String = "",
    override var organiserEnabled: Boolean = false,
    override var organiserFormat: String? = "",
    //End of Override


    @Json(name = "remotePath")
    var remotePath: String = "",

    @Json(name = "usePreemptiveAuth")
    var usePreemptiveAuth: Boolean = false
) : ServiceConfig() {
    override fun toString(): String {
        // The password is replaced by a fixed marker so that logging a config never prints it,
        // unlike the data-class default toString.
        return "WebDAVConfig(serviceProvider=$serviceProvider, username='$username', password=NOT SHOWN, serverUrl='$serverUrl', organiserEnabled=$organiserEnabled, organiserFormat=$organiserFormat, remotePath='$remotePath', usePreemptiveAuth=$usePreemptiveAuth)"
    }

    /**
     * Each preset pairs a display name with a URL; several URLs contain words such as subdomain,
     * username, share_name or WD-IP that stand for the user's own values.
     */
    enum class ServerPreset(val serverName: String, val serverUrl: String) {
        Yandex("Yandex.Disk", "https://webdav.yandex.com"),
        OwnCloud("OwnCloud", "https://www.yourserver.com/owncloud/remote.php/webdav"),
        Synology("Synology", "http://subdomain.synology.me:5005/username"),
        OneAndOne_A("1&1 (DSL)", "https://sd2dav.1und1.de"), OneAndOne_B("1&1 (Webhosting)", "https://webdav.office.1und1.de"),
        FreeNet_de("FreeNet.de", "https://webmail.freenet.de/webdav"),
        Gmx("Gmx", "https://webdav.mc.gmx.net"),
        HiDrive("HiDrive", "https://webdav.hidrive.strato.com"),
        Mail_Ru_Business("Mail.ru", "https://webdav.cloud.mail.ru"),
        PCloud("pCloud", "https://webdav.pcloud.com"),
        StackStorage("Stackstorage.com", "https://username.stackstorage.com/remote.php/webdav"),
        Web_De("Web.de", "https://webdav.smartdrive.web.de"),
        Box("Box.com", "https://dav.box.com/dav"),
        Qnap("QNAP", "http://username.myqnapcloud.com/share_name "),
        WDMyCloud("WD My Cloud", "http://WD-IP:8080/username"),
        Nextcloud("NextCloud", "https://www.yourserver.com/nextcloud/remote.php/dav/files/USERNAME/")
    }

    companion object {
        /**
         * Two example URLs separated by a newline: one with no port and one with an explicit port
         * 443.
         */
        const val SERVER_CONFIG_EXAMPLE = "https://example.com\nhttps://example.com:443"
    }

    /**
     * Excluded from JSON; it is also not a constructor parameter, so the adapter neither reads nor
     * writes it.
     */
    @Json(ignore = true)
    private val logTag = "WebDAVConfig"

    override fun toJson(): String {
        // The adapter is looked up from the shared Moshi on every call, and the output includes
        // the password as stored.
        return MoshiProvider.Companion.getInstance().provideMoshi().adapter(WebDAVConfig::class.java).toJson(this)
    }

    /**
     * True only when all three strings are non-empty; remotePath and the organiser settings are
     * not checked.
     */
    override fun validate() = (username.isNotEmpty() && password.isNotEmpty() && serverUrl.isNotEmpty())

    /**
     * Only username, password, serverUrl and remotePath are compared, so configs that differ only
     * in serviceProvider, organiser settings or usePreemptiveAuth are equal; the javaClass check
     * makes a subclass instance unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as WebDAVConfig
        if (username != other.username) return false
        if (password != other.password) return false
        if (serverUrl != other.serverUrl) return false
        if (remotePath != other.remotePath) return false

        return true
    }

    /**
     * Hashes the same four fields that equals compares, so equal configs always share a hash; each
     * step multiplies by 31 before adding the next field.
     */
    override fun hashCode(): Int {
        var result = username.hashCode()
        result = 31 * result + password.hashCode()
        result = 31 * result + serverUrl.hashCode()
        result = 31 * result + remotePath.hashCode()
        return result
    }
}
