package com.ixvevex.asr.billing.bridge

import android.app.Activity
import android.content.Context

/** What the billing controller publishes and takes: its SKUs, their states and items, and its results. */
object BillingSkus {
    sealed class Sku(val id: String) {
        sealed class InApp(id: String) : Sku(id) {
            object Default : InApp("full_version")
        }

        sealed class Subscription(id: String) : Sku(id) {
            object Default : Subscription("full_version_subscription")
        }

        companion object {
            fun inAppSkus(): List<Sku> = listOf(InApp.Default)
            fun subscriptionSkus(): List<Sku> = listOf(Subscription.Default)
            fun fromId(id: String): Sku? = (inAppSkus() + subscriptionSkus()).firstOrNull { it.id == id }
        }
    }
}

enum class SkuState { UNPURCHASED, PURCHASE_PENDING, PURCHASED, PURCHASED_AND_ACKNOWLEDGED }

data class SkuItem(
    val isAvailableForPurchase: Boolean,
    val isCurrentSubscriptionPlan: Boolean,
    val sku: BillingSkus.Sku,
    val defaultTitleResId: Int,
    val defaultDescResId: Int,
    val skuTitle: String,
    val skuDescription: String,
    val skuFormattedPrice: String
)

/** Whether the store can take payments; when it can't, message says why. */
data class BillingStatus(val canMakePayments: Boolean, val message: String?)

data class PurchaseResult(val success: Boolean, val isCancelled: Boolean, val message: String?)

interface PaymentController {
    fun makePurchase(activity: Activity, paidSKU: BillingSkus.Sku)
    fun showSubscriptionManagement(context: Context)
}

/** The billing library a purchase came through, as the purchase report names it. */
enum class AppSource(val id: Int) { GooglePlayBilling(1) }

enum class BillingProvider { GooglePlayBilling }
