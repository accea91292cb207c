package com.ixvevex.cloud2.client

import android.content.Context
import com.ixvevex.asr.debug.DebugLog
import com.ixvevex.cloud.EmailResult
import com.ixvevex.cloud.WebHookConfig
import com.ixvevex.cloud.WebHookUploader
import com.ixvevex.cloud2.config.WebhookConfig
import com.ixvevex.cloud2.model.CloudItem
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/** Posts each recording to the web hook as form data: its name, and the date, duration, note and file the config asks for. */
class WebhookCloudClient(private val context: Context, private val config: WebhookConfig) : CloudClient {

    override fun upload(item: CloudItem): Boolean {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("name", item.name)
        if (config.postDate) body.addFormDataPart("date", item.createdDate.toString())
        if (config.postDuration) body.addFormDataPart("duration", item.duration.toString())
        if (config.postNote) body.addFormDataPart("note", item.notes ?: "")
        val file = item.file
        if (config.postFile && file != null) {
            body.addFormDataPart("file", item.name, file.asRequestBody(item.mime.toMediaTypeOrNull()))
        }
        val webHookConfig = WebHookConfig()
        webHookConfig.url = config.serverUrl
        return WebHookUploader.post(webHookConfig, body.build()).resultCode == EmailResult.ResultCode.SUCCESS
    }

    /** A web hook is only posted to; there is nothing to delete. */
    override fun delete(fileName: String) {
        if (DebugLog.isEnabled()) {
            DebugLog.log("WebhookCloudClient", "A web hook keeps no files, nothing to delete for $fileName")
        }
    }
}
