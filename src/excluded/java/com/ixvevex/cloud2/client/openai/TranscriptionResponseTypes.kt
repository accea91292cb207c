package com.ixvevex.cloud2.client.openai

import androidx.annotation.Keep
import unnamed.bb2
import unnamed.kk1
import unnamed.ob5

@bb2(ignore = true)
@Keep
enum class TranscriptionResponseTypes(val id: String) {
    JSON("json"),
    VERBOSE_JSON("verbose_json");

    companion object {
        private val map: Map<String, TranscriptionResponseTypes> = values().associateBy { it.id }
        /**
         * Unknown ids fall back to VERBOSE_JSON, so fromJson never throws on an unrecognised
         * value.
         */
        fun fromId(id: String) = map[id] ?: VERBOSE_JSON
    }

    class MoshiConverter {
        @kk1
        fun fromJson(id: String) = fromId(id)

        @ob5
        fun toJson(transcriptionResponseTypes: TranscriptionResponseTypes) = transcriptionResponseTypes.id
    }
}
