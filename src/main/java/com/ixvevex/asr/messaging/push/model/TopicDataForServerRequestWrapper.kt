/*
 * Wraps the topic payload in an outer object and turns it into a JSON string; create fills app
 * with the context's package name.
 */
package com.ixvevex.asr.messaging.push.model

import android.content.Context

import androidx.annotation.Keep

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

@JsonClass(generateAdapter = true)
@Keep
data class TopicDataForServerRequestWrapper(val topicDataForServer: TopicDataForServer) {

    fun toJson(): String {
        // A new Moshi instance and adapter are built on every call. With generateAdapter set,
        // Moshi resolves the generated wrapper adapter for this class.
        val moshi: Moshi = Moshi.Builder().build()
        val jsonAdapter: JsonAdapter<TopicDataForServerRequestWrapper> = moshi.adapter(TopicDataForServerRequestWrapper::class.java)
        return jsonAdapter.toJson(this)
    }


    companion object {
        fun create(context: Context, topics: List<String>): TopicDataForServerRequestWrapper {
            return TopicDataForServerRequestWrapper(TopicDataForServer(context.packageName, topics))
        }
    }
}
