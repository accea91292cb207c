package com.ixvevex.messaging.fcm

import android.content.Context
import androidx.preference.PreferenceManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The messaging server, whose address is the setting MESSAGING_SERVER_URL (the maker's server
 * can't be reached; with no address set every request fails as an unreachable server would).
 */
object MessagingServer {
    private val client by lazy { OkHttpClient() }

    /** POSTs the JSON body to the server's path; the reply's body on a 2xx reply, else null. */
    fun post(context: Context, path: String, json: String): String? = try {
        val base = PreferenceManager.getDefaultSharedPreferences(context).getString("MESSAGING_SERVER_URL", "")
        val request = Request.Builder().url("$base/$path").post(json.toRequestBody("application/json".toMediaType())).build()
        client.newCall(request).execute().use { if (it.isSuccessful) it.body?.string() else null }
    } catch (e: Exception) {
        null
    }
}
