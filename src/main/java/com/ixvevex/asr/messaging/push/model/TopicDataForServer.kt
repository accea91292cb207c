/*
 * Holds the app identifier and topic names sent to the server.
 */
package com.ixvevex.asr.messaging.push.model

import androidx.annotation.Keep

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class TopicDataForServer(
        val app: String,
        val topics: List<String>
)
