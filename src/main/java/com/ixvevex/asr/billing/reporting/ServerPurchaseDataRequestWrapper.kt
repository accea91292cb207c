/*
 * Puts a ServerPurchaseData under the single outer key "serverPurchaseData", and toJson returns
 * that wrapper as JSON text.
 */
package com.ixvevex.asr.billing.reporting

import androidx.annotation.Keep
import com.ixvevex.asr.billing.reporting.model.ServerPurchaseData
import com.squareup.moshi.Moshi
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class ServerPurchaseDataRequestWrapper(val serverPurchaseData: ServerPurchaseData) {
    fun toJson(): String = Moshi.Builder().build().adapter(ServerPurchaseDataRequestWrapper::class.java).toJson(this)
}
