/*
 * Reads and writes TopicDataForServer as a JSON object with an app string and a topics array of
 * strings. fromJson matches names by index against the options table and skips unknown names. It
 * throws for an explicit null or an absent field. toJson writes app and then topics.
 */
package com.ixvevex.asr.messaging.push.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class TopicDataForServerJsonAdapter(moshi: Moshi) : JsonAdapter<TopicDataForServer>() {
    private val options: JsonReader.Options = JsonReader.Options.of("app", "topics")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "app")

    /**
     * The parameterized List<String> type gives Moshi the element type, which List::class.java
     * alone would lose.
     */
    private val stringListAdapter: JsonAdapter<List<String>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(), "topics")

    override fun toString(): String = "GeneratedJsonAdapter(${"TopicDataForServer"})"

    override fun fromJson(reader: JsonReader): TopicDataForServer {
        var app: String? = null
        var topics: List<String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    app = stringAdapter.fromJson(reader)
                    if (app == null) {
                        throw Util.unexpectedNull("app", "app", reader)
                    }
                }

                1 -> {
                    // An empty array is accepted; only a null topics value is rejected.
                    topics = stringListAdapter.fromJson(reader)
                    if (topics == null) {
                        throw Util.unexpectedNull("topics", "topics", reader)
                    }
                }
            }
        }
        reader.endObject()
        // Duplicate names keep the last value read, and either field missing after the loop
        // throws.
        return TopicDataForServer(
                app = app ?: throw Util.missingProperty("app", "app", reader),
                topics = topics ?: throw Util.missingProperty("topics", "topics", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: TopicDataForServer?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("app")
        stringAdapter.toJson(writer, value_.app)
        writer.name("topics")
        stringListAdapter.toJson(writer, value_.topics)
        writer.endObject()
    }
}
