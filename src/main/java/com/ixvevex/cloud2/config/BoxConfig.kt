/*
 * Holds the settings for a Box account, with a default for every field so it can be built empty,
 * and serialises itself to JSON through Moshi.
 */
package com.ixvevex.cloud2.config

import com.ixvevex.cloud2.MoshiProvider

import android.content.Context
import androidx.annotation.Keep
import com.ixvevex.asr.R
import com.ixvevex.cloud2.model.ServiceProvider
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class BoxConfig(
    override val serviceProvider: ServiceProvider = ServiceProvider.BOX,
    override var username: String = "",
    override var password: String = "",
    override var serverUrl: String = "https://box.com",
    override var organiserEnabled: Boolean = false,
    override var organiserFormat: String? = "",
    @Json(name = "remotePath") var remotePath: String = ""
) : ServiceConfig() {
    /**
     * Accepts every configuration without checking any field.
     */
    override fun validate(): Boolean {
        return true
    }
    /**
     * Uses whatever adapter the shared Moshi instance returns for BoxConfig.
     */
    override fun toJson(): String {
        return MoshiProvider.provideMoshi().adapter(BoxConfig::class.java).toJson(this)
    }

    companion object {
        /**
         * Client id and secret are read from string resources, so each call needs a Context.
         */
        fun clientId(context: Context): String = context.getString(R.string.cloud2_box_client_id)
        fun clientSecret(context: Context): String = context.getString(R.string.cloud2_box_client_secret)
        const val BOX_ROOT_FOLDER_ID = "0"
    }

}
