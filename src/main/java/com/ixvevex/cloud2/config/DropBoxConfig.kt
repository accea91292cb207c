/*
 * Holds the Dropbox settings as a Moshi-serializable data class whose fields all have defaults, so
 * a partial JSON object still builds an instance; toJson turns it back into JSON through the
 * shared Moshi instance.
 */
package com.ixvevex.cloud2.config

import android.content.Context
import androidx.annotation.Keep
import com.ixvevex.cloud2.MoshiProvider
import com.ixvevex.asr.R
import com.ixvevex.cloud2.model.ServiceProvider
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@Keep
@JsonClass(generateAdapter = true)
data class DropBoxConfig(
    override val serviceProvider: ServiceProvider = ServiceProvider.DROPBOX,
    override var username: String = "",
    override var password: String = "",
    override var serverUrl: String = "https://dropbox.com",
    override var organiserEnabled: Boolean = false,
    override var organiserFormat: String? = "",
    @Json(name = "remotePath")
    var remotePath: String = ""
) : ServiceConfig() {
    companion object {
        fun getClientId(context: Context): String = context.getString(R.string.cloud2_dropbox_client_id)
    }

    override fun toJson(): String {
        val moshi = MoshiProvider.provideMoshi()
        // With generateAdapter set, Moshi resolves this to the generated DropBoxConfigJsonAdapter,
        // looked up again on each call.
        val listMyData = moshi.adapter(DropBoxConfig::class.java)
        return listMyData.toJson(this@DropBoxConfig)
    }

    override fun validate(): Boolean = true
}
