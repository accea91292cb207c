package com.ixvevex.asr.messaging.pull

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.ixvevex.asr.R
import com.ixvevex.messaging.fcm.FcmContract
import com.ixvevex.messaging.fcm.MessagingServer
import com.ixvevex.messaging.fcm.Preferences
import com.ixvevex.messaging.fcm.PrefsFile
import com.ixvevex.messaging.fcm.PushMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONObject

/** What a pull request sends: the app and its messaging token. */
@Serializable
data class PullRequestData(val app: String, val token: String)

/**
 * Pulls the waiting message from the messaging server and hands it to FCMAppCommandProvider, as a
 * pushed one would be. With the server unreachable nothing is pulled.
 */
object PullHandler {
    suspend fun pullData(context: Context) = withContext(Dispatchers.IO) {
        val fcmToken: String by Preferences.get(context, PrefsFile.FCMService, "")
        val reply = MessagingServer.post(context, "pull", Json.encodeToString(PullRequestData(context.packageName, fcmToken)))
        val data = try {
            JSONObject(reply ?: return@withContext).let { json -> json.keys().asSequence().associateWith { json.optString(it) } }
        } catch (e: Exception) {
            return@withContext
        }
        val message = Bundle().apply { putParcelable(FcmContract.arg(), PushMessage.fromData(data)) }
        context.contentResolver.call(Uri.parse("content://${context.getString(R.string.messaging_provider_authority)}"), FcmContract.methodProcessMessage(), null, message)
    }
}
