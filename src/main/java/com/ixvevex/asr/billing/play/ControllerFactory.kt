/*
 * Builds a GooglePlayBillingPurchaseController from any Context, wrapping its application context
 * through ContextUtils first.
 */
package com.ixvevex.asr.billing.play

import android.content.Context

import com.ixvevex.asr.billing.bridge.ContextUtils as ContextWrapperFactory

object ControllerFactory : (Context) -> GooglePlayBillingPurchaseController {
    override operator fun invoke(context: Context): GooglePlayBillingPurchaseController {
        // Using applicationContext keeps the controller from holding a short-lived Activity
        // context.
        return GooglePlayBillingPurchaseController(ContextWrapperFactory.wrap(context.applicationContext))
    }
}
