/*
 * Puts a ServerPurchaseData under the single outer key "serverPurchaseData", and toJson returns
 * that wrapper as JSON text.
 */
package com.ixvevex.asr.billing.reporting

import androidx.annotation.Keep
import com.ixvevex.asr.billing.reporting.model.ServerPurchaseData
import unnamed.j73
import unnamed.mb2

@mb2(generateAdapter = true)
@Keep
data class ServerPurchaseDataRequestWrapper(val serverPurchaseData: ServerPurchaseData) {
    fun toJson(): String = j73.a().c().c(ServerPurchaseDataRequestWrapper::class.java).e(this)
}
