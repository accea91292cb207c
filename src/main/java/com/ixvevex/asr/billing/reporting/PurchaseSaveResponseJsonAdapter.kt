/*
 * Converts PurchaseSaveResponse to and from a JSON object: a walks the object's keys, keeps the
 * "success" value in a local and skips every other key, then builds the response; g writes the
 * single field back. Both use options for the key name and booleanAdapter for the value.
 */
package com.ixvevex.asr.billing.reporting

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PurchaseSaveResponseJsonAdapter(moshi: Moshi) : JsonAdapter<PurchaseSaveResponse>() {
    @JvmField
    val options: JsonReader.Options = JsonReader.Options.of("success")

    @JvmField
    val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "success")

    override fun fromJson(reader: JsonReader): PurchaseSaveResponse {
        var successItem: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    successItem = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("success", "success", reader)
                }
            }
        }
        reader.endObject()
        // A missing key throws here and a null value throws inside the loop, so a reply must
        // always carry a non-null success.
        return PurchaseSaveResponse(successItem ?: throw Util.missingProperty("success", "success", reader))
    }

    override fun toJson(writer: JsonWriter, value: PurchaseSaveResponse?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("success")
        booleanAdapter.toJson(writer, value.success)
        writer.endObject()
    }

    override fun toString(): String {
        // The capacity equals the result's length: 21 + 20 + 1 = 42.
        return StringBuilder(42)
            .append("GeneratedJsonAdapter(").append("PurchaseSaveResponse").append(')')
            .toString()
    }
}
