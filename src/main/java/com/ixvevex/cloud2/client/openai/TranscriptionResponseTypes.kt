/*
 * Maps the response-format strings "json" and "verbose_json" to enum values, and MoshiConverter
 * lets Moshi read and write the enum as those strings.
 */
package com.ixvevex.cloud2.client.openai

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

@Json(ignore = true)
@Keep
enum class TranscriptionResponseTypes(val id: String) {
    JSON("json"),
    VERBOSE_JSON("verbose_json");

    companion object {
        private val map: Map<String, TranscriptionResponseTypes> = values().associateBy { it.id }
        /**
         * Unknown ids fall back instead of failing, so fromId("text") returns VERBOSE_JSON.
         */
        fun fromId(id: String) = map[id] ?: VERBOSE_JSON
    }

    class MoshiConverter {
        @FromJson
        fun fromJson(id: String) = fromId(id)

        @ToJson
        fun toJson(transcriptionResponseTypes: TranscriptionResponseTypes) = transcriptionResponseTypes.id
    }
}
