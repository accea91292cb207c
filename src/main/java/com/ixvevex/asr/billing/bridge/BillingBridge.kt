package com.ixvevex.asr.billing.bridge

import android.content.Context
import com.ixvevex.asr.billing.play.GooglePlayBillingPurchaseController

/** The app's way to its payment controller, Google Play Billing's: BillingInitializer starts it, the upgrade screen buys through it. */
object BillingBridge {
    fun getInstance(context: Context): PaymentController = GooglePlayBillingPurchaseController.getInstance(context)
}
