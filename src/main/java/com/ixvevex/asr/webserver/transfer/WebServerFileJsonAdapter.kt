package com.ixvevex.asr.webserver.transfer

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * This file was generated using the Moshi Kotlin Codegen plugin. Do not edit.
 */
@Suppress("DEPRECATION", "ASSIGNED_BUT_NEVER_ACCESSED_VARIABLE",
    "RedundantVisibilityModifier", "LocalVariableName", "RedundantExplicitType", "RemoveExplicitTypeArguments",
    "UnnecessaryOptInAnnotation", "ClassName", "REDUNDANT_PROJECTION", "RedundantExplicitType",
    "LocalVariableName", "RedundantVisibilityModifier", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
public class WebServerFileJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<WebServerFile>() {
    private val options: JsonReader.Options = JsonReader.Options.of("recordingId",
        "recordingFileName", "recordingFileMime", "recordingDate", "recordingFileSize",
        "recordingNotes", "recordingTags", "isRecordingDeleted", "isRecordingStarred", "recordingGeoLocation")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
        "recordingId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
        emptySet(), "recordingFileName")

    private val notesListAdapter: JsonAdapter<List<WebServerFileNote>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, WebServerFileNote::class.java), emptySet(),
            "recordingNotes")

    private val tagsListAdapter: JsonAdapter<List<WebServerFileTag>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, WebServerFileTag::class.java), emptySet(),
            "recordingTags")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
        "isRecordingDeleted")

    private val geoLocationAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
        "recordingGeoLocation")

    override fun toString(): String = buildString(35) {
        append("GeneratedJsonAdapter(").append("WebServerFile")
        append(')')
    }

    override fun fromJson(
        reader: JsonReader,
    ): WebServerFile {
        var recordingId: Long? = null
        var recordingFileName: String? = null
        var recordingFileMime: String? = null
        var recordingDate: Long? = null
        var recordingFileSize: Long? = null
        var recordingNotes: List<WebServerFileNote>? = null
        var recordingTags: List<WebServerFileTag>? = null
        var isRecordingDeleted: Boolean? = null
        var isRecordingStarred: Boolean? = null
        var recordingGeoLocation: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> recordingId = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("recordingId", "recordingId", reader)
                1 -> recordingFileName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("recordingFileName", "recordingFileName", reader)
                2 -> recordingFileMime = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("recordingFileMime", "recordingFileMime", reader)
                3 -> recordingDate = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("recordingDate", "recordingDate", reader)
                4 -> recordingFileSize = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("recordingFileSize", "recordingFileSize", reader)
                5 -> recordingNotes = notesListAdapter.fromJson(reader) ?: throw Util.unexpectedNull("recordingNotes", "recordingNotes", reader)
                6 -> recordingTags = tagsListAdapter.fromJson(reader) ?: throw Util.unexpectedNull("recordingTags", "recordingTags", reader)
                7 -> isRecordingDeleted = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isRecordingDeleted", "isRecordingDeleted", reader)
                8 -> isRecordingStarred = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isRecordingStarred", "isRecordingStarred", reader)
                9 -> recordingGeoLocation = geoLocationAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return WebServerFile(
            recordingId = recordingId ?: throw Util.missingProperty("recordingId", "recordingId", reader),
            recordingFileName = recordingFileName ?: throw Util.missingProperty("recordingFileName",
                    "recordingFileName", reader),
            recordingFileMime = recordingFileMime ?: throw Util.missingProperty("recordingFileMime",
                    "recordingFileMime", reader),
            recordingDate = recordingDate ?: throw Util.missingProperty("recordingDate", "recordingDate", reader),
            recordingFileSize = recordingFileSize ?: throw Util.missingProperty("recordingFileSize",
                    "recordingFileSize", reader),
            recordingNotes = recordingNotes ?: throw Util.missingProperty("recordingNotes", "recordingNotes", reader),
            recordingTags = recordingTags ?: throw Util.missingProperty("recordingTags", "recordingTags", reader),
            isRecordingDeleted = isRecordingDeleted ?: throw Util.missingProperty("isRecordingDeleted",
                    "isRecordingDeleted", reader),
            isRecordingStarred = isRecordingStarred ?: throw Util.missingProperty("isRecordingStarred",
                    "isRecordingStarred", reader),
            recordingGeoLocation = recordingGeoLocation
        )
    }

    override fun toJson(writer: JsonWriter, file: WebServerFile?) {
        if (file == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("recordingId")
        longAdapter.toJson(writer, file.recordingId)
        writer.name("recordingFileName")
        stringAdapter.toJson(writer, file.recordingFileName)
        writer.name("recordingFileMime")
        stringAdapter.toJson(writer, file.recordingFileMime)
        writer.name("recordingDate")
        longAdapter.toJson(writer, file.recordingDate)
        writer.name("recordingFileSize")
        longAdapter.toJson(writer, file.recordingFileSize)
        writer.name("recordingNotes")
        notesListAdapter.toJson(writer, file.recordingNotes)
        writer.name("recordingTags")
        tagsListAdapter.toJson(writer, file.recordingTags)
        writer.name("isRecordingDeleted")
        booleanAdapter.toJson(writer, file.isRecordingDeleted)
        writer.name("isRecordingStarred")
        booleanAdapter.toJson(writer, file.isRecordingStarred)
        writer.name("recordingGeoLocation")
        geoLocationAdapter.toJson(writer, file.recordingGeoLocation)
        writer.endObject()
    }
}
