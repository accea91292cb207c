package com.ixvevex.asr.billing.bridge

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Periodic work that BillingInitializer enqueues: each run tells the billing controller to refresh its purchases. */
class PeriodicPurchaseRefreshWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        refreshPurchasesEvent.tryEmit(Unit)
        return Result.success()
    }

    companion object {
        private val refreshPurchasesEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

        fun observeRefreshPurchasesEvent(): Flow<Unit> = refreshPurchasesEvent.asSharedFlow()
    }
}
