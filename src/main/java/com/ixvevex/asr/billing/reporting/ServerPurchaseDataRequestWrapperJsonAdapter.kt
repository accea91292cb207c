/*
 * Converts ServerPurchaseDataRequestWrapper to and from a JSON object with one key,
 * "serverPurchaseData". Method a loops over the keys, hands the matching value to
 * serverPurchaseDataAdapter and passes over the rest. Method g writes that key and then the nested
 * object. options and the nested adapter are built once in the constructor and shared by both
 * directions.
 */
package com.ixvevex.asr.billing.reporting

import com.ixvevex.asr.billing.reporting.model.ServerPurchaseData
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ServerPurchaseDataRequestWrapperJsonAdapter(moshi: Moshi) : JsonAdapter<ServerPurchaseDataRequestWrapper>() {
    @JvmField
    val options: JsonReader.Options = JsonReader.Options.of("serverPurchaseData")

    @JvmField
    val serverPurchaseDataAdapter: JsonAdapter<ServerPurchaseData> = moshi.adapter(ServerPurchaseData::class.java, emptySet(), "serverPurchaseData")

    override fun fromJson(reader: JsonReader): ServerPurchaseDataRequestWrapper {
        var serverPurchaseDataItem: ServerPurchaseData? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A result of -1 takes the branch for keys not listed in options, and 0 is the
            // position of "serverPurchaseData" in that list.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // A null nested value throws at once instead of leaving the local null.
                    serverPurchaseDataItem = serverPurchaseDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("serverPurchaseData", "serverPurchaseData", reader)
                }
            }
        }
        reader.endObject()
        // If the key never appeared, the local is still null and this throws, so a wrapper is only
        // built when the data is present.
        return ServerPurchaseDataRequestWrapper(
            serverPurchaseDataItem ?: throw Util.missingProperty("serverPurchaseData", "serverPurchaseData", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: ServerPurchaseDataRequestWrapper?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("serverPurchaseData")
        serverPurchaseDataAdapter.toJson(writer, value.serverPurchaseData)
        writer.endObject()
    }

    override fun toString(): String {
        // The capacity equals the result's length: 21 + 32 + 1 = 54.
        return StringBuilder(54)
            .append("GeneratedJsonAdapter(").append("ServerPurchaseDataRequestWrapper")
            .append(')')
            .toString()
    }
}
