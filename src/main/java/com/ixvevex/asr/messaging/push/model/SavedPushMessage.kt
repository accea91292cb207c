/*
 * Holds one push message and its read state, and serializes it to JSON for storage. markAsRead
 * sets the read flag, stamps the current time and writes this instance's JSON to
 * AppPreferences.savedPushMessageJson. shouldShow returns true only for unread messages.
 */
package com.ixvevex.asr.messaging.push.model

import com.ixvevex.asr.preferences.AppPreferences
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class SavedPushMessage(
    @SerialName("subject") val subject: String,
    @SerialName("body") val body: String,
    @SerialName("isRead") var isRead: Boolean,
    @SerialName("readDate") var readDate: Long
) {
    companion object {
        /**
         * Built once on first use and shared by all instances, and it skips unknown keys when
         * decoding.
         */
        val json by lazy {
            Json {
                ignoreUnknownKeys = true
                encodeDefaults = true
                explicitNulls = false
            }
        }
    }

    fun toJson() = json.encodeToString(this)
    fun markAsRead() {
        isRead = true
        readDate = System.currentTimeMillis()
        AppPreferences.savedPushMessageJson = this.toJson()
    }

    fun shouldShow(): Boolean {
        return !isRead
    }

}
