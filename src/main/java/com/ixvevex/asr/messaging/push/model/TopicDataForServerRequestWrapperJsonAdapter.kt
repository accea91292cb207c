/*
 * Serializes TopicDataForServerRequestWrapper as an object with the single field
 * topicDataForServer. The value of that field is handled by the TopicDataForServer adapter
 * obtained from Moshi. For topics ["a"] the output is
 * {"topicDataForServer":{"app":...,"topics":["a"]}}. Reading ignores other names and throws if the
 * field is null or absent.
 */
package com.ixvevex.asr.messaging.push.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class TopicDataForServerRequestWrapperJsonAdapter(moshi: Moshi) :
        JsonAdapter<TopicDataForServerRequestWrapper>() {
    private val options: JsonReader.Options = JsonReader.Options.of("topicDataForServer")

    /**
     * The nested adapter comes from Moshi, so the inner object is read and written by whatever
     * adapter Moshi resolves for TopicDataForServer.
     */
    private val topicDataForServerAdapter: JsonAdapter<TopicDataForServer> =
            moshi.adapter(TopicDataForServer::class.java, emptySet(), "topicDataForServer")

    override fun toString(): String =
            "GeneratedJsonAdapter(${"TopicDataForServerRequestWrapper"})"

    override fun fromJson(reader: JsonReader): TopicDataForServerRequestWrapper {
        var topicDataForServer: TopicDataForServer? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Index 0 is the only known name; every other name is skipped along with its value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    topicDataForServer = topicDataForServerAdapter.fromJson(reader)
                    if (topicDataForServer == null) {
                        throw Util.unexpectedNull("topicDataForServer", "topicDataForServer", reader)
                    }
                }
            }
        }
        reader.endObject()
        return TopicDataForServerRequestWrapper(
                topicDataForServer = topicDataForServer ?: throw Util.missingProperty("topicDataForServer",
                        "topicDataForServer", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: TopicDataForServerRequestWrapper?) {
        // Only non-null wrappers are written; a nullable use needs nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("topicDataForServer")
        topicDataForServerAdapter.toJson(writer, value_.topicDataForServer)
        writer.endObject()
    }
}
