/*
 * Wraps one purchase event as a suspend task; invoking it posts that event to PurchaseEventBus,
 * unchanged.
 */
package com.ixvevex.asr.billing.play

import kotlinx.coroutines.CoroutineScope

import unnamed.PurchaseEvent
import unnamed.PurchaseEventBus

class PurchaseRetryTask constructor(private val purchase: PurchaseEvent) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        PurchaseEventBus.post(purchase)
    }
}
