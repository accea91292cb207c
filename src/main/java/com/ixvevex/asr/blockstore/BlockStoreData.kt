/*
 * Holds a single install timestamp, firstInstalledAt, and converts it to and from a JSON string
 * with a Moshi instance built fresh on every call.
 */
package com.ixvevex.asr.blockstore

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.ixvevex.asr.debug.AppLog

@Keep
@JsonClass(generateAdapter = true)
data class BlockStoreData(
    @Json(name = "firstInstalledAt") val firstInstalledAt: Long
) {
    fun toJson(): String = Moshi.Builder().build().adapter(BlockStoreData::class.java).toJson(this)

    companion object {
        private const val logTag = "BlockStoreData"
        // Returns null for a null or empty string and for any parse failure; a failure is logged
        // with the raw input instead of being thrown.
        fun parse(json: String?): BlockStoreData? {
            val data = if (json.isNullOrEmpty()) {
                null
            } else {
                try {
                    Moshi.Builder().build().adapter(BlockStoreData::class.java).fromJson(json)
                } catch (e: Exception) {
                    AppLog.log(logTag, "Cannot parse json: $json")
                    AppLog.logException(e)
                    null
                }
            }
            return data
        }
    }
}
