/*
 * Converts WebServerFileNote objects to and from JSON objects with the keys recordingId, body,
 * position, date and noteSource, using Moshi. Reading matches each key against a prebuilt options
 * table. It parses the value with the Long, String or Int adapter resolved once from the Moshi
 * instance in the constructor, and builds the note only after the whole object has been read.
 * Writing emits the same five keys in a fixed order.
 */
package com.ixvevex.asr.webserver.transfer

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class WebServerFileNoteJsonAdapter(moshi: Moshi) : JsonAdapter<WebServerFileNote>() {
  /**
   * The when below depends on this key order: selectName returns 0 for recordingId through 4 for
   * noteSource, and -1 for any other key.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("recordingId",
      "body", "position", "date", "noteSource")

  /**
   * A single Long adapter serves recordingId, position and date.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "recordingId")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "body")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "noteSource")

  override fun fromJson(reader: JsonReader): WebServerFileNote {
    var recordingId: Long? = null
    var body: String? = null
    var position: Long? = null
    var date: Long? = null
    var noteSource: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null throws at once, while an absent key is only caught after
        // endObject; if a key repeats, its last value wins.
        0 -> recordingId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "recordingId", "recordingId", reader)
        1 -> body = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("body", "body",
            reader)
        2 -> position = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("position",
            "position", reader)
        3 -> date = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("date", "date", reader)
        4 -> noteSource = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("noteSource",
            "noteSource", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // If any of the five keys was absent, a missing-property error is thrown here, so partial JSON
    // never yields a note.
    return WebServerFileNote(
        recordingId = recordingId ?: throw Util.missingProperty("recordingId", "recordingId",
            reader),
        body = body ?: throw Util.missingProperty("body", "body", reader),
        position = position ?: throw Util.missingProperty("position", "position", reader),
        date = date ?: throw Util.missingProperty("date", "date", reader),
        noteSource = noteSource ?: throw Util.missingProperty("noteSource", "noteSource", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: WebServerFileNote?) {
    if (value_ == null) {
      // Null is rejected rather than written as JSON null; the message points callers who need
      // null output to nullSafe().
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("recordingId")
    longAdapter.toJson(writer, value_.recordingId)
    writer.name("body")
    stringAdapter.toJson(writer, value_.body)
    writer.name("position")
    longAdapter.toJson(writer, value_.position)
    writer.name("date")
    longAdapter.toJson(writer, value_.date)
    writer.name("noteSource")
    intAdapter.toJson(writer, value_.noteSource)
    writer.endObject()
  }

  override fun toString(): String = buildString(39) {
    append("GeneratedJsonAdapter(").append("WebServerFileNote").append(')')
  }
}
