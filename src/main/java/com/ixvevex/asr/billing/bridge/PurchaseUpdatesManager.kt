package com.ixvevex.asr.billing.bridge

import com.ixvevex.asr.App
import com.ixvevex.asr.billing.reporting.PurchaseSaveResponse
import com.ixvevex.asr.billing.reporting.ServerPurchaseDataRequestWrapper
import com.ixvevex.asr.billing.reporting.model.ServerPurchaseData
import com.ixvevex.asr.debug.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.UnknownHostException

/**
 * Holds what the billing controller publishes for the screens: the store's status, the payable items,
 * the purchased SKUs, the last purchase result and whether a purchase sheet is open. The purchased SKUs
 * are the one source of App's paid members. saveToServer reports an acknowledged purchase to the
 * server in ServerConfig.
 */
object PurchaseUpdatesManager {
    private const val TAG = "Billing_PurchaseUpdatesManager"

    val billingStatus = MutableStateFlow(BillingStatus(canMakePayments = false, message = null))
    val payableSkuItems = MutableStateFlow<List<SkuItem>>(emptyList())
    val purchasedSkus = MutableStateFlow<List<BillingSkus.Sku>>(emptyList())
    val purchaseResult = MutableStateFlow<PurchaseResult?>(null)
    val billingFlowInProcess = MutableStateFlow(false)

    fun publishBillingStatus(billingStatus: BillingStatus) {
        this.billingStatus.value = billingStatus
    }

    fun publishPayableSkuItems(skuItems: List<SkuItem>) {
        payableSkuItems.value = skuItems
    }

    /** Any purchased SKU makes the app paid under each name App gives it; none makes it free. */
    fun publishPurchasedSkus(skus: List<BillingSkus.Sku>) {
        purchasedSkus.value = skus
        val paid = skus.isNotEmpty()
        App.isPro = paid
        App.isPremium = paid
        App.isProLicense = paid
        App.FULL_VERSION = paid
        App.adsDisabled = paid
    }

    fun publishPurchaseResult(purchaseResult: PurchaseResult) {
        this.purchaseResult.value = purchaseResult
    }

    fun publishBillingFlowInProcess(inProcess: Boolean) {
        billingFlowInProcess.value = inProcess
    }

    /** True when the server answers success; false when it refuses, answers otherwise or can't be reached. */
    suspend fun saveToServer(serverPurchaseData: ServerPurchaseData): Boolean = withContext(Dispatchers.IO) {
        try {
            val serverConfig = ServerConfig.get(App.getContext(), false)
                ?: throw UnknownHostException("No purchase server is set")
            val request = Request.Builder().url(serverConfig.purchaseUrl)
                .post(ServerPurchaseDataRequestWrapper(serverPurchaseData).toJson().toRequestBody("application/json".toMediaType()))
                .build()
            OkHttpClient().newCall(request).execute().use { response ->
                PurchaseSaveResponse.parse(response.body?.string() ?: "")?.success == true
            }
        } catch (e: Exception) {
            AppLog.log(TAG, "saveToServer() -> ${e.message}")
            false
        }
    }
}
