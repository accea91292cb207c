package com.ixvevex.cloud2.client

import android.content.Context
import com.ixvevex.cloud2.config.BoxConfig
import com.ixvevex.cloud2.model.CloudItem
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject
import java.io.IOException

/**
 * Box over its REST API at the config's server, with the config's password as the access token:
 * uploads go to the root folder, a delete looks the name up among the root folder's items.
 */
class BoxCloudClient(private val context: Context, private val config: BoxConfig) : CloudClient {
    private val client = OkHttpClient()

    private fun call(request: Request.Builder): JSONObject? = try {
        client.newCall(request.header("Authorization", "Bearer ${config.password}").build()).execute().use {
            if (it.isSuccessful) JSONObject(it.body?.string()?.ifEmpty { null } ?: "{}") else null
        }
    } catch (e: IOException) {
        null
    }

    override fun upload(item: CloudItem): Boolean {
        val file = item.file ?: return false
        val attributes = JSONObject().put("name", item.name).put("parent", JSONObject().put("id", BoxConfig.BOX_ROOT_FOLDER_ID))
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("attributes", attributes.toString())
            .addFormDataPart("file", item.name, file.asRequestBody(item.mime.toMediaTypeOrNull()))
            .build()
        return call(Request.Builder().url("${config.serverUrl}/api/2.0/files/content").post(body)) != null
    }

    override fun delete(fileName: String) {
        val items = call(Request.Builder().url("${config.serverUrl}/api/2.0/folders/${BoxConfig.BOX_ROOT_FOLDER_ID}/items"))
            ?.optJSONArray("entries") ?: return
        for (i in 0 until items.length()) {
            val entry = items.getJSONObject(i)
            if (entry.optString("name") == fileName) {
                call(Request.Builder().url("${config.serverUrl}/api/2.0/files/${entry.getString("id")}").delete())
            }
        }
    }
}
