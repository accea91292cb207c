/*
 * Models the server's reply to a purchase save as one success flag, and turns raw response text
 * into it; parse first calls unwrapData so that replies with or without a "d" wrapper reach the
 * same adapter.
 */
package com.ixvevex.asr.billing.reporting

import androidx.annotation.Keep
import org.json.JSONObject
import com.ixvevex.asr.debug.ExceptionLogger
import com.squareup.moshi.Json
import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class PurchaseSaveResponse(
    @Json(name = "success")
    val success: Boolean
) {

    companion object {
        /**
         * Never throws: any exception while building the response is logged and null is returned,
         * so callers must handle a null result.
         */
        fun parse(json: String): PurchaseSaveResponse? {
            val data = unwrapData(json)
            return try {
                Moshi.Builder().build().adapter(PurchaseSaveResponse::class.java).fromJson(data.toString())
            } catch (e: Exception) {
                ExceptionLogger.log(e)
                null
            }
        }

        /**
         * Returns the response as a JSON object, taking the nested "d" object when the response wraps it.
         */
        fun unwrapData(responseData: String): JSONObject? {
            val data = try {
                val root = JSONObject(responseData)
                // When present, the value under "d" is parsed again as its own JSON object, and
                // the outer fields are dropped.
                if (root.has("d")) {
                    JSONObject(root.getString("d"))
                } else {
                    root
                }
            } catch (e: Exception) {
                ExceptionLogger.log(e)
                null
            }
            return data
        }
    }
}
