package com.ixvevex.asr.messaging.push.firebase.api

import android.content.Context
import com.ixvevex.asr.messaging.push.firebase.api.model.FirebaseRegisterTopicsResponse
import com.ixvevex.asr.messaging.push.model.TopicDataForServerRequestWrapper
import com.ixvevex.messaging.fcm.MessagingServer
import kotlinx.serialization.json.Json

/** Registers the app's topics on the messaging server: {"topicDataForServer":{"app":…,"topics":[…]}}. */
class TopicsApi {
    private val json = Json { ignoreUnknownKeys = true }

    /** True when the server answered with its counts of added and updated topics. */
    fun registerTopics(context: Context, topics: List<String>): Boolean {
        val body = TopicDataForServerRequestWrapper.create(context, topics).toJson()
        val reply = MessagingServer.post(context, "topics", body) ?: return false
        return try {
            json.decodeFromString(FirebaseRegisterTopicsResponse.serializer(), reply)
            true
        } catch (e: Exception) {
            false
        }
    }
}
