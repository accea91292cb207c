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
public class TransferPackageJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<TransferPackage>() {
    private val options: JsonReader.Options = JsonReader.Options.of("files")

    private val filesAdapter: JsonAdapter<List<WebServerFile>> =
        moshi.adapter(Types.newParameterizedType(List::class.java, WebServerFile::class.java),
            emptySet(), "files")

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("TransferPackage")
        append(')')
    }

    override fun fromJson(
        reader: JsonReader,
    ): TransferPackage {
        var files: List<WebServerFile>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    files = filesAdapter.fromJson(reader) ?: throw Util.unexpectedNull("files", "files", reader)
                }
            }
        }
        reader.endObject()
        return TransferPackage(
            files = files ?: throw Util.missingProperty("files", "files", reader)
        )
    }

    override fun toJson(writer: JsonWriter, `tp`: TransferPackage?) {
        if (tp == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("files")
        filesAdapter.toJson(writer, `tp`.files)
        writer.endObject()
    }
}
