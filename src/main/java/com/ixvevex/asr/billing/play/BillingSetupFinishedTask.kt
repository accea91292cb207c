/*
 * Suspend task that, when invoked, asks the controller to query SKU details and then refresh
 * purchases, in that order.
 */
package com.ixvevex.asr.billing.play

import kotlinx.coroutines.CoroutineScope

class BillingSetupFinishedTask constructor(private val controller: GooglePlayBillingPurchaseController) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.querySkuDetailsAsync()
        controller.refreshPurchases()
    }
}
