/*
 * Suspend task holding a list of Play purchases; invoking it passes the whole list to the
 * controller's processPurchaseList, with null as the second argument.
 */
package com.ixvevex.asr.billing.play

import com.android.billingclient.api.Purchase

import kotlinx.coroutines.CoroutineScope

class PurchasesProcessingTask constructor(
    private val controller: GooglePlayBillingPurchaseController,
    private val purchases: MutableList<Purchase>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        controller.processPurchaseList(purchases, null)
    }
}
