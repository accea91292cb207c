/*
 * Carries one purchase's details for the server report. Every field is required and is serialized
 * under a key identical to its property name. It travels inside ServerPurchaseDataRequestWrapper,
 * whose adapter reads and writes it through a separate adapter for this type.
 */
package com.ixvevex.asr.billing.reporting.model

import androidx.annotation.Keep
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
@Keep
data class ServerPurchaseData(
    @Json(name = "billingLibraryId")
    val billingLibraryId: Int,

    @Json(name = "orderId")
    val orderId: String,

    @Json(name = "packageName")
    val packageName: String,

    @Json(name = "productId")
    val productId: String,

    @Json(name = "quantity")
    val quantity: Int,

    @Json(name = "purchaseTime")
    val purchaseTime: Long,

    @Json(name = "purchaseToken")
    val purchaseToken: String,


    @Json(name = "isSubscription")
    val isSubscription: Boolean,

    @Json(name = "isAutoRenewing")
    val isAutoRenewing: Boolean,

    @Json(name = "userCloudToken")
    val userCloudToken: String,

    @Json(name = "originalJson")
    val originalJson: String
)
