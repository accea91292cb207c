/*
 * Carries one purchase's details for the server report. Every field is required and is serialized
 * under a key identical to its property name. It travels inside ServerPurchaseDataRequestWrapper,
 * whose adapter reads and writes it through a separate adapter for this type.
 */
package com.ixvevex.asr.billing.reporting.model

import androidx.annotation.Keep
import com.squareup.moshi.Json as bb2
import com.squareup.moshi.JsonClass as mb2

@mb2(generateAdapter = true)
@Keep
data class ServerPurchaseData(
    @bb2(name = "billingLibraryId")
    val billingLibraryId: Int,

    @bb2(name = "orderId")
    val orderId: String,

    @bb2(name = "packageName")
    val packageName: String,

    @bb2(name = "productId")
    val productId: String,

    @bb2(name = "quantity")
    val quantity: Int,

    @bb2(name = "purchaseTime")
    val purchaseTime: Long,

    @bb2(name = "purchaseToken")
    val purchaseToken: String,


    @bb2(name = "isSubscription")
    val isSubscription: Boolean,

    @bb2(name = "isAutoRenewing")
    val isAutoRenewing: Boolean,

    @bb2(name = "userCloudToken")
    val userCloudToken: String,

    @bb2(name = "originalJson")
    val originalJson: String
)
