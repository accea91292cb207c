/*
 * Holds the Google Drive settings as a ServiceConfig. Every field has a default, so an empty JSON
 * object still yields a usable config, and the object serialises itself through Moshi.
 */
package com.ixvevex.cloud2.config

import androidx.annotation.Keep
import com.ixvevex.cloud2.model.ServiceProvider
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.ixvevex.cloud2.MoshiProvider

@Keep
@JsonClass(generateAdapter = true)
data class GoogleDriveConfig(
    override val serviceProvider: ServiceProvider = ServiceProvider.GOOGLE_DRIVE,
    override var username: String = "",
    override var password: String = "",
    override var serverUrl: String = "https://drive.google.com",
    override var organiserEnabled: Boolean = false,
    override var organiserFormat: String? = "",
    @Json(name = "remotePath")
    var remotePath: String = "",
) : ServiceConfig() {

    /**
     * Excluded from JSON; 256 * 1024 evaluates to 262144.
     */
    @Json(ignore = true)
    val defaultBufferSize = 256 * 1024


    /**
     * Accepts every config, whatever its fields hold.
     */
    override fun validate(): Boolean {
        return true
    }

    override fun toJson(): String {
        return MoshiProvider.provideMoshi().adapter(GoogleDriveConfig::class.java).toJson(this)
    }
}
