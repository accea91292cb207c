/*
 * Converts WebServerFileTag objects to and from JSON objects keyed recordingId, name, color and
 * importance via Moshi. fromJson stores each field in a nullable local as keys arrive in any order
 * and skips unknown keys. It constructs the tag only after endObject. toJson writes the four keys
 * back in a fixed order. Both directions share the Long, String and Int adapters resolved once
 * from the Moshi instance in the constructor.
 */
package com.ixvevex.asr.webserver.transfer

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class WebServerFileTagJsonAdapter(moshi: Moshi) : JsonAdapter<WebServerFileTag>() {
  /**
   * Indices 0 to 3 follow this key order; for example, a "color" key selects 2 and anything
   * unlisted selects -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("recordingId",
      "name", "color", "importance")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "recordingId")

  /**
   * Shared by name and color, which are both read and written as strings.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "importance")

  override fun fromJson(reader: JsonReader): WebServerFileTag {
    var recordingId: Long? = null
    var name: String? = null
    var color: String? = null
    var importance: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> recordingId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "recordingId", "recordingId", reader)
        1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        // A null color throws unexpectedNull immediately, unlike an absent color, which only fails
        // when the tag is built.
        2 -> color = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("color", "color",
            reader)
        3 -> importance = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("importance",
            "importance", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Every field is required, and the first missing one, checked in this argument order, throws.
    return WebServerFileTag(
        recordingId = recordingId ?: throw Util.missingProperty("recordingId", "recordingId",
            reader),
        name = name ?: throw Util.missingProperty("name", "name", reader),
        color = color ?: throw Util.missingProperty("color", "color", reader),
        importance = importance ?: throw Util.missingProperty("importance", "importance",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: WebServerFileTag?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("recordingId")
    longAdapter.toJson(writer, value_.recordingId)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("color")
    stringAdapter.toJson(writer, value_.color)
    writer.name("importance")
    intAdapter.toJson(writer, value_.importance)
    writer.endObject()
  }

  override fun toString(): String = buildString(38) {
    append("GeneratedJsonAdapter(").append("WebServerFileTag").append(')')
  }
}
