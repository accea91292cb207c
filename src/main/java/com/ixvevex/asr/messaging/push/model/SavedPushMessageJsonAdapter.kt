/*
 * Converts SavedPushMessage to and from a JSON object with the fields subject, body, isRead and
 * readDate. Reading walks the object's names and matches each one by index against a prebuilt
 * options table. Each value is handed to a per-type adapter taken from the Moshi instance at
 * construction. Writing emits the four fields in a fixed order. An explicit JSON null or an absent
 * field throws rather than producing a partial object.
 */
package com.ixvevex.asr.messaging.push.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SavedPushMessageJsonAdapter(moshi: Moshi) : JsonAdapter<SavedPushMessage>() {
    /**
     * The position of each name here is the branch number used in fromJson, so any reordering must
     * be matched in the when.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("subject", "body", "isRead", "readDate")

    /**
     * One String adapter serves both subject and body; the last argument is only the field name
     * Moshi reports in errors.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "subject")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
            "isRead")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(), "readDate")

    override fun toString(): String = "GeneratedJsonAdapter(${"SavedPushMessage"})"

    override fun fromJson(reader: JsonReader): SavedPushMessage {
        var subject: String? = null
        var body: String? = null
        var isRead: Boolean? = null
        var readDate: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for a name not in options, and both that name and its value
            // are skipped, so unknown fields are ignored.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    subject = stringAdapter.fromJson(reader)
                    // Rejects an explicit JSON null here; an absent field is caught separately
                    // after the loop.
                    if (subject == null) {
                        throw Util.unexpectedNull("subject", "subject", reader)
                    }
                }

                1 -> {
                    body = stringAdapter.fromJson(reader)
                    if (body == null) {
                        throw Util.unexpectedNull("body", "body", reader)
                    }
                }

                2 -> {
                    isRead = booleanAdapter.fromJson(reader)
                    if (isRead == null) {
                        throw Util.unexpectedNull("isRead", "isRead", reader)
                    }
                }

                3 -> {
                    readDate = longAdapter.fromJson(reader)
                    if (readDate == null) {
                        throw Util.unexpectedNull("readDate", "readDate", reader)
                    }
                }
            }
        }
        reader.endObject()
        // If a name appears twice, the later value wins, because each branch simply overwrites its
        // variable.
        return SavedPushMessage(
                subject = subject ?: throw Util.missingProperty("subject", "subject", reader),
                body = body ?: throw Util.missingProperty("body", "body", reader),
                isRead = isRead ?: throw Util.missingProperty("isRead", "isRead", reader),
                readDate = readDate ?: throw Util.missingProperty("readDate", "readDate", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: SavedPushMessage?) {
        if (value_ == null) {
            // Only non-null values are written; a nullable use needs the nullSafe() wrapper named
            // in the message.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("subject")
        stringAdapter.toJson(writer, value_.subject)
        writer.name("body")
        stringAdapter.toJson(writer, value_.body)
        writer.name("isRead")
        booleanAdapter.toJson(writer, value_.isRead)
        writer.name("readDate")
        longAdapter.toJson(writer, value_.readDate)
        writer.endObject()
    }
}
