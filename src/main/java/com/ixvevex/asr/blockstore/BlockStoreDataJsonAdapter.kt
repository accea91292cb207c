/*
 * Reads and writes BlockStoreData as a JSON object with one required, non-null key,
 * firstInstalledAt. The key is matched by index and held in a nullable local, then checked after
 * the object closes and passed to the constructor.
 */
package com.ixvevex.asr.blockstore

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class BlockStoreDataJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BlockStoreData>() {
    @JvmField
    val options: JsonReader.Options = JsonReader.Options.of("firstInstalledAt")

    @JvmField
    val longAdapter: JsonAdapter<Long> = moshi.adapter(
        Long::class.java, emptySet(), "firstInstalledAt"
    )

    override fun fromJson(reader: JsonReader): BlockStoreData {
        reader.beginObject()

        var firstInstalledAt: Long? = null
        while (reader.hasNext()) {
            // Index 0 is firstInstalledAt. Any other key returns -1 and is skipped with its value,
            // so extra keys are tolerated.
            when (reader.selectName(options)) {
                0 -> {
                    firstInstalledAt = longAdapter.fromJson(reader)
                    if (firstInstalledAt == null) {
                        throw Util.unexpectedNull(
                            "firstInstalledAt", "firstInstalledAt", reader
                        )
                    }
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Null here means the key never appeared, as in {} or {"other":1}, so parsing fails
        // instead of building a timestamp.
        if (firstInstalledAt == null)
            throw Util.missingProperty("firstInstalledAt", "firstInstalledAt", reader)

        return BlockStoreData(firstInstalledAt)
    }

    override fun toJson(writer: JsonWriter, value_: BlockStoreData?) {
        if (value_ == null)
            throw NullPointerException(
                "value_ was null! Wrap in .nullSafe() to write nullable values."
            )

        writer.beginObject()
        writer.name("firstInstalledAt")
        longAdapter.toJson(writer, value_.firstInstalledAt)

        writer.endObject()
    }

    /**
     * A capacity of 36 is the exact length: 21 characters for "GeneratedJsonAdapter(", 14 for
     * "BlockStoreData" and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("BlockStoreData").append(')')
    }
}
