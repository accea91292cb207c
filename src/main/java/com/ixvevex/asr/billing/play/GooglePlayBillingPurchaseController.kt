/*
 * Keeps a Play Billing connection open and turns its product details and purchases into
 * per-product state, which it publishes through PurchaseUpdatesManager. Building the controller
 * registers it with the process lifecycle and starts the connection. A failed setup or a lost
 * connection schedules a reconnect, and each retry doubles the delay up to a cap. Purchases reach
 * processPurchaseList either from purchasesUpdatedListener or from refreshPurchases (run on
 * foreground, on worker events and after setup). processPurchaseList checks signatures, sets each
 * product's MutableStateFlow and acknowledges new purchases. When a product moves from PURCHASED
 * to PURCHASED_AND_ACKNOWLEDGED, its data is sent to the server. The maps, the reconnect delay and
 * the flags are plain fields, shared by the handler callbacks and the coroutines launched on
 * coroutineScope.
 */
package com.ixvevex.asr.billing.play

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.ixvevex.asr.billing.bridge.PeriodicPurchaseRefreshWorker
import com.ixvevex.asr.billing.reporting.model.ServerPurchaseData
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList
import com.ixvevex.asr.debug.AppLog
import com.ixvevex.asr.billing.bridge.AppSource
import com.ixvevex.asr.billing.bridge.BillingSkus.Sku
import com.ixvevex.asr.billing.bridge.BillingStatus
import com.ixvevex.asr.billing.bridge.ContextUtils
import com.ixvevex.asr.billing.bridge.PaymentController
import com.ixvevex.asr.billing.bridge.PurchaseResult
import com.ixvevex.asr.billing.bridge.PurchaseUpdatesManager
import com.ixvevex.asr.R
import com.ixvevex.asr.billing.bridge.Security
import com.ixvevex.asr.billing.bridge.ServerConfig
import com.ixvevex.asr.billing.bridge.SingletonHolder
import com.ixvevex.asr.billing.bridge.SkuItem
import com.ixvevex.asr.billing.bridge.SkuState

/**
 * Lint's static-field-leak warning is silenced because the instance holds Context references in
 * its fields while living behind the companion's SingletonHolder.
 */
@SuppressLint("StaticFieldLeak")
class GooglePlayBillingPurchaseController internal constructor(
    context: Context
) :
    DefaultLifecycleObserver, PaymentController {


    private val logTag = "Billing_GooglePlayBillingPurchaseController"
    /**
     * Used for string resources in setup messages and for ServerConfig lookups when saving a
     * purchase to the server.
     */
    private val appContext: Context = ContextUtils.wrap(context)
    /**
     * Sent as the orderId when Purchase.orderId is null, in saveToServerAfterAcknowledged.
     */
    private val pendingPurchaseId = "0"
    /**
     * The scope (CoroutineScopeFactory) uses the main dispatcher, so the coroutines launched here
     * share the main thread with the handler callbacks.
     */
    private val coroutineScope by lazy(CoroutineScopeFactory)
    /**
     * Used only to post the delayed startBillingClientConnection calls of the retry path.
     */
    private val mainHandler by lazy(MainHandlerProvider(appContext))
    /**
     * The delay for the next reconnect. Each retry posts with the current value and then doubles
     * it, up to RECONNECT_TIMER_MAX_MILLISECONDS. The retries wait 1000, 2000, 4000 ms and so on;
     * the tenth waits 512000 ms, and every one after that waits 900000 ms. A successful setup or a
     * manual refresh of a closed client resets it to the start value.
     */
    private var reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS
    /**
     * Set just before startConnection and cleared in onBillingSetupFinished. While it is true,
     * startBillingClientConnection ignores further calls, so posted retries do not stack
     * connection attempts.
     */
    private var isConnectionAttemptInProgress = false
    /**
     * Holds the elapsedRealtime of the last product-details query. It starts at minus the
     * interval, so the first staleness check passes at once: with elapsedRealtime at 5000, 5000 +
     * 14400000 is greater than 14400000.
     */
    private var lastSkuRefreshTime = -SKU_REFRESH_INTERVAL

    /**
     * Product id strings of the in-app Sku entries. They are used as map keys, as query ids and as
     * the list of expected in-app ids in refreshPurchases.
     */
    private val knownInAppSkus = Sku.inAppSkus().map { it.id }
    /**
     * Product id strings of the subscription Sku entries. They decide isSubscription in server
     * data and give the id put on the subscription management page.
     */
    private val knownSubscriptionSkus = Sku.subscriptionSkus().map { it.id }
    /**
     * Ids listed here are consumed instead of acknowledged in processPurchaseList. With the list
     * empty as written, every verified purchase takes the acknowledge path.
     */
    private val consumableSkus = listOf<String>()
    /**
     * One state flow per known product id, created in addSkuFlows. A missing key marks an id as
     * unknown, and a null value means no state has been set yet.
     */
    private val skuStates: MutableMap<String, MutableStateFlow<SkuState?>> = HashMap()
    /**
     * One details flow per known product id, filled by onSkuDetailsResponse. updatePayableSkuItems
     * and launchBillingFlow read it; a null value means details have not arrived.
     */
    private val productDetailsFlows: MutableMap<String, MutableStateFlow<ProductDetails?>> = HashMap()
    /**
     * Holds the purchases whose consume call is in flight, so that a second processing pass does
     * not consume the same purchase again before the first call returns.
     */
    private val consumingPurchases = HashSet<Purchase>()

    /**
     * Gets the product ids of each purchase that was consumed. With default MutableSharedFlow
     * settings there is no replay, so an emit made while nothing collects is lost.
     */
    private val purchaseUpdatesFlow = MutableSharedFlow<List<String>>()
    /**
     * Set true when launchBillingFlow returns OK and false by purchasesUpdatedListener. While it
     * is true, manualRefreshPurchasesIfCan does nothing. A collector in init mirrors every change
     * to PurchaseUpdatesManager.
     */
    private val billingFlowInProcess = MutableStateFlow<Boolean>(false)



    /**
     * Receives the result of each startConnection call and each loss of the service. Both outcomes
     * lead either to the post-setup task or to a scheduled retry.
     */
    private val billingClientStateListener: BillingClientStateListener =
        object : BillingClientStateListener {
            // Payments count as possible only when setup returned OK and the PRODUCT_DETAILS
            // feature is also reported as supported. The status is published in every case, before
            // the method branches into loading data or retrying.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                isConnectionAttemptInProgress = false
                val isBillingResultOk = billingResult.responseCode == BillingClient.BillingResponseCode.OK
                val isPaymentsSupported = isBillingResultOk &&
                        billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).responseCode == BillingClient.BillingResponseCode.OK
                if (AppLog.isDebug()) {
                    AppLog.d(
                        logTag,
                        "onBillingSetupFinished() -> responseCode: ${billingResult.responseCode} , debugMessage: ${billingResult.debugMessage}, billingResult: ${billingResult.responseCode.getResponseCodeName()}"
                    )
                }
                val billingCanMakePayments = isBillingResultOk && isPaymentsSupported

                // The message is null on success. When setup is OK but the feature is missing, it
                // is the localized "not supported" string. On other failures it is the debug
                // message followed by the response name and code, as built by getResponseCodeName.
                val billingMessage = when {
                    isBillingResultOk && !isPaymentsSupported -> appContext.getString(R.string.billing_not_supported)
                    !isBillingResultOk -> "${billingResult.debugMessage} (${billingResult.responseCode.getResponseCodeName()})"
                    else -> null
                }

                PurchaseUpdatesManager.publishBillingStatus(
                    billingStatus = BillingStatus(
                        canMakePayments = billingCanMakePayments,
                        message = billingMessage
                    )
                )
                if (billingCanMakePayments) {
                    if (AppLog.isDebug()) {
                        AppLog.d(
                            logTag,
                            "onBillingSetupFinished() -> billingCanMakePayments is True. Calling querySkuDetailsAsync() and refreshPurchases()"
                        )
                    }
                    //Reset the timer
                    reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS
                    // Launches BillingSetupFinishedTask with this controller on the scope, so the
                    // follow-up work runs as a coroutine instead of inside the callback. The
                    // reconnect delay has already been reset, so a later drop starts from one
                    // second again.
                    coroutineScope.launch(block = BillingSetupFinishedTask(this@GooglePlayBillingPurchaseController))

                } else {
                    if (AppLog.isDebug()) {
                        AppLog.d(
                            logTag,
                            "onBillingSetupFinished() -> billingCanMakePayments is False. Calling retryBillingServiceConnectionWithExponentialBackoff()"
                        )
                    }
                    isConnectionAttemptInProgress = false
                    // Schedules a reconnect after the current delay, which then doubles. Repeated
                    // setup failures therefore back off down to one attempt every 15 minutes.
                    retryBillingServiceConnectionWithExponentialBackoff()
                }
            }

            override fun onBillingServiceDisconnected() {
                if (AppLog.isDebug()) {
                    AppLog.d(
                        logTag,
                        "onBillingServiceDisconnected() ->  retryBillingServiceConnectionWithExponentialBackoff()"
                    )
                }
                // A lost connection reuses the current delay instead of resetting it, so frequent
                // drops keep the longer spacing built up by earlier retries.
                retryBillingServiceConnectionWithExponentialBackoff()
            }
        }

    /**
     * Turns each purchase-update callback into a PurchaseResult for the UI and hands the purchases
     * to processing. Every callback ends the billing flow, whatever its result.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, list ->
        val purchaseResult = when {
            billingResult.responseCode == BillingClient.BillingResponseCode.OK -> {
                if (AppLog.isDebug()) {
                    AppLog.d(logTag, "purchasesUpdatedListener() -> onPurchasesUpdated: BillingClient.BillingResponseCode.OK, list: ${list?.joinToString(", ")}")
                }

                if (list != null) {
                    // Inside this SAM lambda, this refers to the controller, so
                    // PurchasesProcessingTask gets the controller together with the purchase list.
                    // A null list launches nothing, but the result below still reports success.
                    coroutineScope.launch(block = PurchasesProcessingTask(this, list))
                }
                PurchaseResult(
                    success = true,
                    isCancelled = false,
                    message = null
                )

            }

            else -> {
                // Only USER_CANCELED sets isCancelled, so the UI can tell a user's cancellation
                // from an error. The message is the response name and code, followed by the debug
                // message in parentheses when there is one.
                PurchaseResult(
                    success = false,
                    isCancelled = billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED,
                    message = if (!TextUtils.isEmpty(billingResult.debugMessage))
                        "${billingResult.responseCode.getResponseCodeName()} (${billingResult.debugMessage})"
                    else
                        billingResult.responseCode.getResponseCodeName()
                )
            }
        }

        if (AppLog.isDebug()) {
            AppLog.d(logTag, "purchasesUpdatedListener() -> Update updatePurchaseResult: purchaseResult: $purchaseResult")
        }

        // Publishing is launched on the scope, so the listener returns without waiting for it.
        coroutineScope.launch {
            PurchaseUpdatesManager.publishPurchaseResult(purchaseResult)
        }

        if (AppLog.isDebug()) {
            AppLog.d(logTag, "purchasesUpdatedListener() -> Emitting billingFlowInProcess: false")
        }
        // Cleared for success, cancellation and error alike. This lets manualRefreshPurchasesIfCan
        // refresh again once the purchase screen closes.
        billingFlowInProcess.value = false
    }

    /**
     * Built from the application context, with pending purchases enabled and with the listener
     * above receiving every purchase update. It is declared after both listeners and before init,
     * so startBillingClientConnection in init uses a built client.
     */
    private val billingClient: BillingClient =
        BillingClient.newBuilder(context.applicationContext)
            .enablePendingPurchases()
            .setListener(purchasesUpdatedListener)
            .build()

    /**
     * The order matters: first the lifecycle observer (so onResume refreshes), then the connection
     * attempt, then the per-product flows, then the collectors for refresh events and for the
     * billing-flow flag.
     */
    init {
        if (AppLog.isDebug()) {
            AppLog.d(logTag, "init()")
        }
        // The process lifecycle resumes when the app as a whole comes to the foreground, not when
        // a single activity does.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        startBillingClientConnection()
        if (AppLog.isDebug()) {
            AppLog.d(
                logTag,
                "init() -> knownInAppSKUs: ${knownInAppSkus.joinToString(", ")}"
            )
            AppLog.d(
                logTag,
                "init() -> knownSubscriptionSKUs: ${knownSubscriptionSkus.joinToString(", ")}"
            )
        }
        // These calls create the entries in skuStates and productDetailsFlows. Until they have
        // run, setSkuState and onSkuDetailsResponse treat every id as unknown.
        addSkuFlows(knownInAppSkus)
        addSkuFlows(knownSubscriptionSkus)
        //refresh purchase bridge observer
        PeriodicPurchaseRefreshWorker.observeRefreshPurchasesEvent().onEach {
            if (AppLog.isDebug()) {
                AppLog.d(logTag, "init() -> observeRefreshPurchasesEvent()")
            }
            manualRefreshPurchasesIfCan()
        }.launchIn(coroutineScope)


        // A StateFlow gives its current value to a new collector, so false is published once at
        // start and then on each distinct change.
        billingFlowInProcess.asStateFlow().onEach {
            if (AppLog.isDebug()) {
                AppLog.d(
                    logTag,
                    "init() -> billingFlowInProcess changed. Calling BillingUIBridge.updateIsBillingFlowInProcess($it)"
                )

            }
            PurchaseUpdatesManager.publishBillingFlowInProcess(it)
        }.launchIn(coroutineScope)
    }

    /**
     * Refreshes purchases whenever the app returns to the foreground, so purchases made or changed
     * elsewhere show up.
     */
    override fun onResume(owner: LifecycleOwner) {
        manualRefreshPurchasesIfCan()
    }

    override fun onPause(owner: LifecycleOwner) {
        if (AppLog.isDebug()) {
            AppLog.d(logTag, "onPause()")
        }
    }

    /**
     * Rebuilds the whole payable list from every details flow that holds a value. Only the default
     * in-app Sku and the default subscription Sku produce items. The list order follows HashMap
     * iteration order, and an empty list is still published.
     */
    private fun updatePayableSkuItems() {
        if (AppLog.isDebug()) {
            AppLog.d(logTag, "updatePayableSKUItems()")
        }
        val updatedSkuItems = mutableListOf<SkuItem>()
        val productList = mutableListOf<ProductDetails>()



        productDetailsFlows.values.forEach {
            if (it.value != null) {
                productList.add(it.value!!)
            }
        }

        productList.forEach {
            val sku = Sku.fromId(it.productId)
            val skuItem = if (sku == Sku.InApp.Default) {
                val title = it.title
                val description: String = it.description
                // Uses the one-time offer's formatted price, or an empty string when the product
                // has no one-time offer.
                val price: String = it.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
                SkuItem(
                    isAvailableForPurchase = true,
                    isCurrentSubscriptionPlan = false,
                    sku = Sku.InApp.Default,
                    defaultTitleResId = R.string.inapp_title,
                    defaultDescResId = R.string.inapp_description,
                    skuTitle = title,
                    skuDescription = description,
                    skuFormattedPrice = price
                )
            } else if (sku == Sku.Subscription.Default) {
                val title: String = it.title
                val description: String = it.description
                // Takes the last pricing phase of the last subscription offer. For an offer with
                // phases [trial, regular], the regular phase's formatted price is shown. Any
                // missing level gives an empty string.
                val price: String = it.subscriptionOfferDetails?.lastOrNull()?.pricingPhases?.pricingPhaseList?.lastOrNull()?.formattedPrice ?: ""
                SkuItem(
                    isAvailableForPurchase = true,
                    isCurrentSubscriptionPlan = false,
                    sku = Sku.Subscription.Default,
                    defaultTitleResId = R.string.sub_title,
                    defaultDescResId = R.string.sub_description,
                    skuTitle = title,
                    skuDescription = description,
                    skuFormattedPrice = price
                )
            } else {
                if (AppLog.isDebug()) {
                    AppLog.d(logTag, "updatePayableSKUItems() -> Why do we have null for SKU : ${it.productId}")
                }
                // Product ids that map to no Sku, or to a Sku other than the two defaults, give
                // null and are left out of the list.
                null
            }
            skuItem?.let { item ->
                if (AppLog.isDebug()) {
                    AppLog.d(logTag, "updatePayableSKUItems() -> Adding skuItem: $item")
                }
                updatedSkuItems.add(item)
            }
        }



        if (AppLog.isDebug()) {
            AppLog.d(logTag, "updatePayableSKUItems() -> Call BillingUIBridge.updatePayableSKUItems() -> skuItems: ${updatedSkuItems.joinToString(", ")}")
        }
        PurchaseUpdatesManager.publishPayableSkuItems(updatedSkuItems)
    }

    /**
     * Has three outcomes. During a billing flow it does nothing. With a ready client it refreshes
     * purchases in a coroutine. With a DISCONNECTED or CLOSED client it schedules a reconnect.
     */
    private fun manualRefreshPurchasesIfCan() {
        if (AppLog.isDebug()) {
            AppLog.d(logTag, "manualRefreshPurchasesIfCan() -> billingFlowInProcess.value: ${billingFlowInProcess.value}, billingClient.isReady: ${billingClient.isReady}")
        }
        // Do not reconnect while a BillingFlow is in process
        if (!billingFlowInProcess.value) {
            if (billingClient.isReady) {
                coroutineScope.launch {
                    if (AppLog.isDebug()) {
                        AppLog.d(
                            logTag,
                            "manualRefreshPurchasesIfCan() -> BillingClient is ready. Call refreshPurchases()"
                        )
                    }
                    refreshPurchases()
                }
            } else {
                if (AppLog.isDebug()) {
                    AppLog.d(
                        logTag,
                        "manualRefreshPurchasesIfCan() -> Billing client connection is NOT ready. State is ${billingClient.connectionState.getConnectionStateName()}"
                    )
                }
                // A client that is CONNECTING is left alone here, so an attempt already under way
                // is not duplicated.
                if (billingClient.connectionState == BillingClient.ConnectionState.DISCONNECTED ||
                    billingClient.connectionState == BillingClient.ConnectionState.CLOSED
                ) {
                    if (AppLog.isDebug()) {
                        AppLog.d(
                            logTag,
                            "manualRefreshPurchasesIfCan() -> Billing client connection is DISCONNECTED or CLOSED. Attempting to re-init connection"
                        )
                    }
                    // Resets the delay so that a user returning to the app waits about one second
                    // before the reconnect, not the backed-off interval.
                    reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS
                    retryBillingServiceConnectionWithExponentialBackoff()
                }
            }
        }
    }

    /**
     * Stores each returned ProductDetails in its id's flow, which triggers updatePayableSkuItems
     * through the collector from addSkuFlows. It then records when the query succeeded.
     */
    private fun onSkuDetailsResponse(
        billingResult: BillingResult,
        productDetailsList: List<ProductDetails>?
    ) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        if (AppLog.isDebug()) {
            AppLog.d(
                logTag,
                "onSkuDetailsResponse() -> responseCode: $responseCode debugMessage: $debugMessage"
            )
        }

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // An OK result with no details changes no flow but still counts as a fresh query
            // below.
            if (productDetailsList.isNullOrEmpty()) {
                if (AppLog.isDebug()) {
                    AppLog.d(
                        logTag,
                        "onSkuDetailsResponse() -> Found null or empty ProductDetails. " +
                                "Check to see if the SKUs you requested are correctly published " +
                                "in the Google Play Console."
                    )
                }
            } else {
                productDetailsList.forEach { productDetails ->
                    if (AppLog.isDebug()) {
                        AppLog.d(logTag, "onSkuDetailsResponse() -> Processing productDetails: $productDetails")
                    }
                    val sku: String = productDetails.productId
                    val flow = productDetailsFlows[sku]
                    if (flow != null) {
                        flow.value = productDetails
                    } else {
                        // Ids that were not created by addSkuFlows are only logged, and their
                        // details are dropped.
                        AppLog.d(logTag, "Unknown sku: $sku")
                    }
                }
            }
        }

        // Success stamps the current time. A failure sets minus the interval, so the next details
        // flow that gains a collector queries again at once. querySkuDetailsAsync calls this
        // method once per product type, and the later call's result decides the final value.
        lastSkuRefreshTime = if (responseCode == BillingClient.BillingResponseCode.OK) {
            SystemClock.elapsedRealtime()
        } else {
            -SKU_REFRESH_INTERVAL
        }
    }

    /**
     * Does nothing while an attempt is running. Otherwise it marks an attempt and starts it, with
     * billingClientStateListener receiving the outcome.
     */
    private fun startBillingClientConnection() {
        if (isConnectionAttemptInProgress) {
            if (AppLog.isDebug()) {
                AppLog.d(
                    logTag,
                    "startBillingClientConnection() -> isConnectionAttemptInProgress was true. Skipping this request"
                )
            }
        } else {
            if (AppLog.isDebug()) {
                AppLog.d(
                    logTag,
                    "startBillingClientConnection() -> isConnectionAttemptInProgress was false. Call billingClient.startConnection()"
                )
            }
            isConnectionAttemptInProgress = true
            billingClient.startConnection(billingClientStateListener)
        }
    }

    /**
     * Gives the state name followed by the raw value in parentheses, for log lines. Values not
     * listed read UNKNOWN_STATE.
     */
    private fun Int.getConnectionStateName(): String {
        val name = when (this) {
            BillingClient.ConnectionState.DISCONNECTED -> "DISCONNECTED"
            BillingClient.ConnectionState.CONNECTING -> "CONNECTING"
            BillingClient.ConnectionState.CONNECTED -> "CONNECTED"
            BillingClient.ConnectionState.CLOSED -> "CLOSED"
            else -> "UNKNOWN_STATE"
        }
        return "$name ($this)"
    }

    /**
     * Gives the response name followed by the raw code in parentheses. It is used in logs, in the
     * setup message and in PurchaseResult messages. Codes not listed read UNKNOWN_ERROR_ CODE.
     */
    private fun Int.getResponseCodeName(): String {
        val name = when (this) {
            BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> "SERVICE_TIMEOUT"
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "FEATURE_NOT_SUPPORTED"
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED"
            BillingClient.BillingResponseCode.OK -> "OK"
            BillingClient.BillingResponseCode.USER_CANCELED -> "USER_CANCELED"
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE"
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE"
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE"
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
            BillingClient.BillingResponseCode.ERROR -> "ERROR"
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "ITEM_ALREADY_OWNED"
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "ITEM_NOT_OWNED"
            else -> "UNKNOWN_ERROR_ CODE"
        }
        return "$name ($this)"
    }

    /**
     * Handles one query's or one callback's purchases. It sets each known product's state, then
     * consumes or acknowledges verified purchases. When skusToUpdate is given, every id in it that
     * did not appear in any purchase is marked UNPURCHASED. For example, with skusToUpdate [a, b]
     * and a purchase of a only, b becomes UNPURCHASED.
     */
    internal suspend fun processPurchaseList(
        purchases: List<Purchase>?,
        skusToUpdate: List<String>?
    ) {
        if (AppLog.isDebug()) {
            AppLog.d(logTag, "processPurchaseList() -> purchases: ${purchases?.joinToString(", ")}")
            AppLog.d(
                logTag,
                "processPurchaseList() -> skusToUpdate: ${skusToUpdate?.joinToString(", ")}"
            )
        }
        val purchasedSkus = HashSet<String>()
        if (purchases.isNullOrEmpty()) {
            if (AppLog.isDebug()) {
                AppLog.d(logTag, "processPurchaseList() -> Empty purchase list.")
            }
        } else {
            for (purchase in purchases) {
                for (sku in purchase.products) {
                    // The continue only skips this product id, not the purchase. Unknown ids never
                    // reach purchasedSkus.
                    if (skuStates[sku] == null) {
                        if (AppLog.isDebug()) {
                            AppLog.d(
                                logTag,
                                "processPurchaseList() -> Unknown SKU $sku. " +
                                        "Check to make sure SKU matches SKUS in the Play developer console."
                            )

                        }
                        continue
                    }
                    // Ids are collected before the state and signature checks, so a pending or
                    // unverified purchase still keeps its product from being reset to UNPURCHASED
                    // below.
                    purchasedSkus.add(sku)
                }

                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PURCHASED -> {

                        // The state is set from the purchase first, so an unacknowledged purchase
                        // is PURCHASED. The successful acknowledge below then moves it to
                        // PURCHASED_AND_ACKNOWLEDGED, and that is the transition setSkuState needs
                        // in order to save to the server.
                        if (isSignatureValid(purchase)) {
                            setSkuStateFromPurchase(purchase)

                            // This uses the following rules of thumb:
                            // 1. all non-consumables must be acknowledged.
                            // 2. all consumables must be consumed

                            var isConsumable = false
                            // Treats a purchase as consumable only while every id seen is in
                            // consumableSkus. Products [consumable, other] end false, after the
                            // mixture is logged, and are acknowledged instead.
                            for (sku in purchase.products) {
                                if (consumableSkus.contains(sku)) {
                                    isConsumable = true
                                } else if (isConsumable) {
                                    if (AppLog.isDebug()) {
                                        AppLog.d(
                                            logTag,
                                            "processPurchaseList() -> Purchase cannot contain a mixture of consumable and non-consumable items ${purchase.products.joinToString(", ")}"
                                        )
                                    }
                                    isConsumable = false
                                    break
                                }
                            }
                            if (isConsumable) {
                                consumePurchase(purchase)
                            } else if (!purchase.isAcknowledged) {
                                if (AppLog.isDebug()) {
                                    AppLog.d(
                                        logTag,
                                        "processPurchaseList() -> acknowledgePurchase() -> " +
                                                "isAcknowledged was false for purchase: ${purchase.products.joinToString(", ")}. Calling billingClient.acknowledgePurchase()"
                                    )

                                }
                                val params = AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken).build()

                                // This suspends on the billing-ktx extension until Play answers,
                                // so this pass does not move on to the next purchase before then.
                                val billingResult = billingClient.acknowledgePurchase(params)

                                if (AppLog.isDebug()) {
                                    AppLog.d(
                                        logTag,
                                        "processPurchaseList() -> acknowledgePurchase() -> billingResult.responseCode: ${billingResult.responseCode.getResponseCodeName()}, billingResult.debugMessage: ${billingResult.debugMessage}"
                                    )
                                }
                                // On failure the products stay PURCHASED, and no server save
                                // happens. A later pass that sees the purchase unacknowledged
                                // again tries once more.
                                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                                    if (AppLog.isDebug()) {
                                        AppLog.d(
                                            logTag,
                                            "processPurchaseList() -> acknowledgePurchase() -> Error acknowledging purchase: ${purchase.products.joinToString(", ")}"
                                        )

                                    }
                                } else {
                                    if (AppLog.isDebug()) {
                                        AppLog.d(
                                            logTag,
                                            "processPurchaseList() ->  acknowledgePurchase() -> PURCHASED_AND_ACKNOWLEDGED. Calling setSkuState"
                                        )
                                    }
                                    for (sku in purchase.products) {
                                        // The purchase is passed along because setSkuState
                                        // requires it for the PURCHASED to
                                        // PURCHASED_AND_ACKNOWLEDGED transition that saves to the
                                        // server.
                                        setSkuState(sku, SkuState.PURCHASED_AND_ACKNOWLEDGED, purchase)
                                    }
                                }
                            }
                        } else {
                            if (AppLog.isDebug()) {
                                AppLog.d(logTag, "processPurchaseList() -> Invalid signature. Check to make sure your public key is correct.")
                            }
                            // A purchase whose signature fails leaves its products' states as they
                            // were and is neither acknowledged nor consumed.
                            continue
                        }

                    }
                    else -> {
                        if (AppLog.isDebug()) {
                            AppLog.d(logTag, "processPurchaseList() ->  Purchase state is NOT PURCHASED. Make sure the state is set")
                        }
                        // Pending and unspecified purchases only get their state mapped; nothing
                        // is acknowledged or consumed for them.
                        setSkuStateFromPurchase(purchase)

                    }
                }


            }
        }

        // Expected skus that were not found among the purchases are marked as unpurchased
        skusToUpdate?.also {
            it.forEach { sku ->
                if (!purchasedSkus.contains(sku)) {
                    if (AppLog.isDebug()) {
                        AppLog.d(
                            logTag,
                            "processPurchaseList() -> UpdatedSkus do not contain sku: $sku. Setting state of $sku as UNPURCHASED"
                        )
                    }
                    setSkuState(sku, SkuState.UNPURCHASED, null)
                }
            }
        }
    }

    /**
     * Writes the flows directly instead of going through setSkuState, so no same-state check is
     * made and no server save can start from here. PENDING maps to PURCHASE_PENDING,
     * UNSPECIFIED_STATE to UNPURCHASED, and PURCHASED to PURCHASED or PURCHASED_AND_ACKNOWLEDGED
     * depending on isAcknowledged.
     */
    private fun setSkuStateFromPurchase(purchase: Purchase) {
        if (AppLog.isDebug()) {
            AppLog.d(logTag, "setSkuStateFromPurchase() -> purchase: $purchase")
            AppLog.d(
                logTag,
                "setSkuStateFromPurchase() -> purchase.skus: ${purchase.products.joinToString(", ")}"
            )
        }


        for (sku in purchase.products) {
            val skuStateFlow = skuStates[sku]
            if (null == skuStateFlow) {
                if (AppLog.isDebug()) {
                    AppLog.d(
                        logTag,
                        "setSkuStateFromPurchase() -> Unknown SKU $sku. " +
                                "Check to make sure SKU matches SKUS in the Play developer console."
                    )

                }
            } else {
                when (purchase.purchaseState) {
                    Purchase.PurchaseState.PENDING -> {
                        skuStateFlow.value = SkuState.PURCHASE_PENDING
                    }
                    Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                        skuStateFlow.value = SkuState.UNPURCHASED
                    }
                    Purchase.PurchaseState.PURCHASED -> {
                        if (purchase.isAcknowledged) {
                            skuStateFlow.value = SkuState.PURCHASED_AND_ACKNOWLEDGED
                        } else {
                            skuStateFlow.value = SkuState.PURCHASED
                        }
                    }
                    else -> {
                        // States outside the three handled ones leave the flow unchanged.
                        if (AppLog.isDebug()) {
                            AppLog.d(logTag, "setSkuStateFromPurchase() -> Purchase in unknown state: ${purchase.purchaseState}")
                        }

                    }
                }
            }
        }
    }

    /**
     * Builds a ServerPurchaseData record for one product of an acknowledged purchase and hands it
     * to PurchaseUpdatesManager in a coroutine. A null orderId is sent as pendingPurchaseId. A
     * missing server config gives an empty user token. isSubscription is true only for ids in
     * knownSubscriptionSkus.
     */
    private fun saveToServerAfterAcknowledged(purchase: Purchase, sku: String) {
        if (AppLog.isDebug()) {
            AppLog.d(logTag, "saveToServerAfterAcknowledged() ->  sku: $sku, purchase: $purchase")
        }
        coroutineScope.launch {
            val serverConfig = ServerConfig.get(appContext, false)
            val purchaseId = purchase.orderId ?: pendingPurchaseId

            val serverPurchaseData = ServerPurchaseData(
                billingLibraryId = AppSource.GooglePlayBilling.id,
                orderId = purchaseId,
                packageName = purchase.packageName,
                productId = sku,
                quantity = purchase.quantity.toInt(),
                purchaseTime = purchase.purchaseTime,
                purchaseToken = purchase.purchaseToken,
                isSubscription = knownSubscriptionSkus.contains(sku),
                isAutoRenewing = purchase.isAutoRenewing,
                userCloudToken = serverConfig?.userId ?: "",
                originalJson = purchase.originalJson
            )
            PurchaseUpdatesManager.saveToServer(serverPurchaseData)
        }

    }

    /**
     * Acts only when some Subscription Sku is in a purchased state. It then opens the Play
     * subscriptions page for the first known subscription id and this package. NEW_TASK lets the
     * call work from a non-Activity context, and NO_HISTORY keeps the page off the back stack.
     */
    override fun showSubscriptionManagement(context: Context) {
        if (getPurchasedSkus().filterIsInstance<Sku.Subscription>().isNotEmpty()) {
            try {
                val subsSku = knownSubscriptionSkus.firstOrNull()
                val packageName = context.packageName
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/account/subscriptions?sku=${subsSku}&package=${packageName}")
                    ).also { intent ->
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
                    }
                )
            } catch (e: Exception) {
                // The toast is posted to the main looper, so it shows even when this method was
                // called off the main thread.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(
                        context,
                        context.getString(R.string.billing_toast),
                        Toast.LENGTH_LONG
                    ).show()
                }
                AppLog.e(e)
            }
        }
    }

    /**
     * The single path for state changes that may need a server save. An unknown id is logged as an
     * error. A state equal to the current one is skipped, which also keeps the same transition
     * from saving twice.
     */
    private fun setSkuState(sku: String, newSkuState: SkuState, purchase: Purchase?) {
        val skuStateFlow: MutableStateFlow<SkuState?>? = skuStates[sku]
        if (null == skuStateFlow) {
            Log.e(
                logTag,
                "Unknown SKU $sku. Check to make sure SKU matches SKUS in the Play developer console.")
        } else {
            if (newSkuState == skuStateFlow.value) {
                if (AppLog.isDebug()) {
                    AppLog.d(logTag, "setSkuState() ->  $sku -> New state is same as old state. Skipping update")
                }
            }else {

                if (AppLog.isDebug()) {
                    AppLog.d(logTag, "setSkuState() ->  $sku -> newSkuState: $newSkuState, skuStateFlow: ${skuStateFlow.value}")
                }

                // call save to server when changes from PURCHASED to PURCHASED_AND_ACKNOWLEDGED
                if (skuStateFlow.value == SkuState.PURCHASED && newSkuState == SkuState.PURCHASED_AND_ACKNOWLEDGED) {
                    // Throws IllegalArgumentException when no purchase is given for this
                    // transition. The consume path passes null but only ever moves to UNPURCHASED.
                    requireNotNull(purchase) { "purchase " + "Cannot be null when ProductPurchaseState is PURCHASED_AND_ACKNOWLEDGED" }
                    if (AppLog.isDebug()) {
                        AppLog.d(logTag, "setSkuState() ->  $sku -> ProductPurchaseState changed from PURCHASED to PURCHASED_AND_ACKNOWLEDGED. Call saveToServer()")
                    }
                    // The save is launched before the new value is stored, so the check above
                    // still sees PURCHASED as the old state.
                    saveToServerAfterAcknowledged(purchase, sku)

                }

                skuStateFlow.value = newSkuState
            }

        }
    }

    /**
     * Runs one details query for in-app ids and one for subscription ids, skipping a type whose
     * list is empty. Each result goes through onSkuDetailsResponse, which fills the details flows
     * and sets lastSkuRefreshTime.
     */
    internal suspend fun querySkuDetailsAsync() {
        if (knownInAppSkus.isNotEmpty()) {
            if (AppLog.isDebug()) {
                AppLog.d(
                    logTag,
                    "querySkuDetailsAsync() -> knownInAppSKUs to query: ${knownInAppSkus.joinToString(", ")}"
                )
            }
            val productList = mutableListOf<QueryProductDetailsParams.Product>()
            knownInAppSkus.forEach {
                productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                        .apply {
                            setProductId(it)
                            setProductType(BillingClient.ProductType.INAPP)
                        }.build()
                )
            }
            val inAppSkuDetailsParams = QueryProductDetailsParams.newBuilder()
                .also {
                    it.setProductList(productList)
                }.build()
            // Suspends on the billing-ktx extension until Play returns the details and the
            // BillingResult together.
            val productDetailsResult = billingClient.queryProductDetails(inAppSkuDetailsParams)
            if (AppLog.isDebug()) {
                AppLog.d(
                    logTag,
                    "querySkuDetailsAsync() -> knownInAppSKUs skuDetailsResult: ${productDetailsResult.productDetailsList?.joinToString(", ")}"
                )
            }
            onSkuDetailsResponse(
                productDetailsResult.billingResult,
                productDetailsResult.productDetailsList
            )
        }
        if (knownSubscriptionSkus.isNotEmpty()) {
            if (AppLog.isDebug()) {
                AppLog.d(
                    logTag,
                    "querySkuDetailsAsync() -> knownSubscriptionSKUs  to query: ${knownSubscriptionSkus.joinToString(", ")}"
                )
            }
            val productList = mutableListOf<QueryProductDetailsParams.Product>()
            knownSubscriptionSkus.forEach {
                productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                        .apply {
                            setProductId(it)
                            setProductType(BillingClient.ProductType.SUBS)
                        }.build()
                )
            }
            val skuDetailsParams = QueryProductDetailsParams.newBuilder()
                .also {
                    it.setProductList(productList)
                }.build()
            val productDetailsResult = billingClient.queryProductDetails(skuDetailsParams)
            if (AppLog.isDebug()) {
                AppLog.d(
                    logTag,
                    "querySkuDetailsAsync() -> knownSubscriptionSKUs productDetailsResult: ${productDetailsResult.productDetailsList?.joinToString(", ")}"
                )
            }
            onSkuDetailsResponse(
                productDetailsResult.billingResult,
                productDetailsResult.productDetailsList
            )
        }
    }

    /**
     * Queries owned in-app purchases and then subscriptions, and processes each list against its
     * type's known ids.
     */
    internal suspend fun refreshPurchases() {

        val purchasesResultInapp = billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        )
        val billingResultInapp = purchasesResultInapp.billingResult
        if (AppLog.isDebug()) {
            AppLog.d(
                logTag,
                "refreshPurchases() -> INAPP -> billingResult: ${billingResultInapp.responseCode.getResponseCodeName()}"
            )
            AppLog.d(
                logTag,
                "refreshPurchases() -> INAPP -> purchasesResult: ${purchasesResultInapp.purchasesList.joinToString(", ")}"
            )
        }
        if (billingResultInapp.responseCode == BillingClient.BillingResponseCode.OK) {
            if (AppLog.isDebug()) {
                AppLog.d(
                    logTag,
                    "refreshPurchases() -> INAPP -> BillingResponseCode.OK. Calling processPurchaseList"
                )
            }
            // Only an OK result reaches processPurchaseList. A failed query leaves every in-app
            // state as it was instead of marking all products UNPURCHASED.
            processPurchaseList(purchasesResultInapp.purchasesList, knownInAppSkus)

        } else {
            if (AppLog.isDebug()) {
                AppLog.d(
                    logTag,
                    "refreshPurchases() -> Problem getting purchases: ${billingResultInapp.debugMessage}"
                )
            }
        }

        if (AppLog.isDebug()) {
            AppLog.d(logTag, "refreshPurchases() -> SUBS")
        }
        val purchasesResultSubs = billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        )
        val billingResultSub = purchasesResultSubs.billingResult
        if (AppLog.isDebug()) {
            AppLog.d(
                logTag,
                "refreshPurchases() -> SUBS -> billingResult: ${billingResultSub.responseCode.getResponseCodeName()}"
            )
            AppLog.d(
                logTag,
                "refreshPurchases() -> SUBS -> purchasesResult: ${purchasesResultSubs.purchasesList.joinToString(", ")}"
            )
        }
        if (billingResultSub.responseCode == BillingClient.BillingResponseCode.OK) {
            if (AppLog.isDebug()) {
                AppLog.d(
                    logTag,
                    "refreshPurchases() -> SUBS -> BillingResponseCode.OK. Calling processPurchaseList"
                )
            }
            // Subscription ids missing from an OK result become UNPURCHASED, so an expired or
            // cancelled subscription clears here.
            processPurchaseList(purchasesResultSubs.purchasesList, knownSubscriptionSkus)
        } else {
            if (AppLog.isDebug()) {
                AppLog.d(
                    logTag,
                    "refreshPurchases() -> Problem getting subscriptions: ${billingResultSub.debugMessage}"
                )
            }
        }

        if (AppLog.isDebug()) {
            AppLog.d(
                logTag,
                "refreshPurchases() -> Refreshing purchases finished."
            )
        }
    }

    /**
     * Schedules one reconnect on the main handler after the current delay, then doubles the delay
     * for the next call. It is capped at 900000 ms: 600000 becomes 900000, not 1200000.
     */
    private fun retryBillingServiceConnectionWithExponentialBackoff() {

        if (AppLog.isDebug()) {
            AppLog.d(
                logTag,
                "retryBillingServiceConnectionWithExponentialBackoff() -> reconnectMilliseconds: $reconnectMilliseconds"
            )
        }

        mainHandler.postDelayed(
            { startBillingClientConnection() },
            reconnectMilliseconds
        )
        reconnectMilliseconds =
            (reconnectMilliseconds * 2).coerceAtMost(RECONNECT_TIMER_MAX_MILLISECONDS)
    }


    /**
     * Passes no upgrade ids, so launchBillingFlow never sets subscription update parameters for a
     * purchase started here.
     */
    override fun makePurchase(activity: Activity, paidSKU: Sku) {
        if (AppLog.isDebug()) {
            AppLog.d(logTag, "makePurchase() -> paidSKU: $paidSKU")
        }
        launchBillingFlow(activity, paidSKU)
    }


    /**
     * A pending purchase is not paid yet and is not counted. IDs that Sku.fromId() cannot map are dropped.
     */
    private fun getPurchasedSkus(): List<Sku> = skuStates
        .filter { (_, value) ->
            value.value == SkuState.PURCHASED || value.value == SkuState.PURCHASED_AND_ACKNOWLEDGED
        }
        .mapNotNull { (key, _) -> Sku.fromId(key) }
        .ifEmpty { emptyList() }.run {
            if (AppLog.isDebug()) {
                AppLog.d(logTag, "getPurchasedSKUs() -> purchasedSKUs: ${joinToString(", ")}")
            }
            this
        }


    /**
     * Consumes one purchase at most once at a time. The guard entry is removed whatever the
     * result. On success it emits the purchase's product ids and resets their states to
     * UNPURCHASED, so the products can be bought again.
     */
    private suspend fun consumePurchase(purchase: Purchase) {
        if (consumingPurchases.contains(purchase)) {
            if (AppLog.isDebug()) {
                AppLog.d(logTag, "consumePurchase() ->  Already consuming")
            }
            return
        }
        consumingPurchases.add(purchase)

        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()



        val consumeResult = billingClient.consumePurchase(consumeParams)

        // Removed before the result is checked, so after a failed consume a later pass can try
        // again.
        consumingPurchases.remove(purchase)

        if (consumeResult.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            if (AppLog.isDebug()) {
                AppLog.d(logTag, "Error while consuming: ${consumeResult.billingResult.debugMessage}")
            }
            return
        }
        if (AppLog.isDebug()) {
            AppLog.d(logTag, "Consumption successful. Emitting sku.")
        }
        purchaseUpdatesFlow.emit(purchase.products)
        // Since we've consumed the purchase
        for (sku in purchase.products) {
            setSkuState(sku, SkuState.UNPURCHASED, null)
        }
    }

    /**
     * For each id, creates a state flow and a details flow, registers them in the maps and starts
     * three collectors on the scope. A null list does nothing.
     */
    private fun addSkuFlows(skuList: List<String>?) {
        if (AppLog.isDebug()) {
            AppLog.d(logTag, "addSkuFlows() -> skuList: ${skuList?.joinToString(", ")}")
        }
        skuList?.forEach { sku ->
            val skuStateFlow = MutableStateFlow<SkuState?>(null)
            val productDetailsFlow = MutableStateFlow<ProductDetails?>(null)
            // Re-query product details when the flow gets collectors and the last query is too old
            PositiveCountFlow(productDetailsFlow.subscriptionCount)
                .distinctUntilChanged()
                .onEach { isActive ->
                    if (isActive && SystemClock.elapsedRealtime() - lastSkuRefreshTime > SKU_REFRESH_INTERVAL) {
                        // The timestamp is set before the query so that other details flows
                        // gaining collectors at the same moment see it as fresh and do not start
                        // their own queries.
                        lastSkuRefreshTime = SystemClock.elapsedRealtime()
                        if (AppLog.isDebug()) {
                            AppLog.d(
                                logTag,
                                "addSkuFlows() ->  productDetailsMutableStateFlow.subscriptionCount() -> Skus not fresh, requerying"
                            )
                        }
                        // Re-queries every known id of both types, not just this flow's id.
                        querySkuDetailsAsync()
                    }
                }.launchIn(coroutineScope)
            skuStates[sku] = skuStateFlow
            productDetailsFlows[sku] = productDetailsFlow
            // Every non-null state change republishes the full purchased list, recomputed from all
            // flows. The initial null is ignored.
            skuStateFlow.onEach { skuState ->
                if (AppLog.isDebug()) {
                    AppLog.d(logTag, "addSkuFlows() -> purchaseState.onEach() -> skuState: $skuState")
                }
                if (skuState != null) {
                    if (AppLog.isDebug()) {
                        AppLog.d(
                            logTag,
                            "addSkuFlows() -> purchaseState.onEach() -> skuState changed to $skuState and not NULL. Calling BillingUIBridge.updatePurchasedSKUs()"
                        )
                    }
                    PurchaseUpdatesManager.publishPurchasedSkus(getPurchasedSkus())
                }
            }.launchIn(coroutineScope)
            // A StateFlow delivers its initial null too, so each created flow also triggers one
            // rebuild of the payable list when its collector starts.
            productDetailsFlow.onEach { productDetails ->
                if (AppLog.isDebug()) {
                    AppLog.d(
                        logTag,
                        "addSkuFlows() -> productDetailsMutableStateFlow.onEach() -> skuDetails changed for $productDetails. Calling updatePayableSKUItems()"
                    )
                }
                updatePayableSkuItems()
            }.launchIn(coroutineScope)
        }
    }


    /**
     * Verifies the purchase's original JSON against its signature.
     */
    private fun isSignatureValid(purchase: Purchase): Boolean {
        return Security.verifyPurchase(
            purchase.originalJson,
            purchase.signature
        )
    }

    /**
     * Launches the billing flow.
     *
     * @param activity the current activity
     * @param paidSKU the SKU that needs to be purchased
     * @param upgradeSkusVarargs (new subscription model) a sku, or a set of skus, to upgrade - downgrade from.
     */
    private fun launchBillingFlow(activity: Activity, paidSKU: Sku, vararg upgradeSkusVarargs: String) {
        if (AppLog.isDebug()) {
            AppLog.d(logTag, "launchBillingFlow() -> paidSKU: $paidSKU, upgradeSkusVarargs: $upgradeSkusVarargs")
        }
        // Without loaded details the method returns quietly. No PurchaseResult is published and
        // billingFlowInProcess stays false.
        val productDetails = productDetailsFlows[paidSKU.id]?.value
        if (productDetails == null) {
            if (AppLog.isDebug()) {
                AppLog.d(logTag, "launchBillingFlow() -> ProductDetails not found for: ${paidSKU.id}")
            }
            return
        }
        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .apply {
                    setProductDetails(productDetails)

                    // Only the default subscription Sku sets an offer token. It uses the first
                    // offer's token, or an empty string when there are no offers.
                    if (paidSKU is Sku.Subscription.Default) {

                        val pricingPhaseList = productDetails.subscriptionOfferDetails
                        val curOfferToken = pricingPhaseList?.firstOrNull()?.offerToken
                        val offerToken = curOfferToken ?: ""
                        setOfferToken(offerToken)
                        if (AppLog.isDebug()) {
                            AppLog.d(logTag, "launchBillingFlow() -> offerToken: $offerToken")
                            productDetails.subscriptionOfferDetails?.forEach {

                                AppLog.d(logTag, "launchBillingFlow() -> pricingPhaseList: ${it.pricingPhases.pricingPhaseList.joinToString("\n", transform = PricingPhaseFormatter)}")
                                AppLog.d(logTag, "launchBillingFlow() -> offerTags: ${it.offerTags.joinToString(", ")}")


                            }
                        }
                    }
                }.build()
        )
        val billingFlowParamsBuilder = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList)



        // The vararg array is copied before the coroutine captures it. For calls from makePurchase
        // it is empty, so queryPurchases returns nothing and the 0 branch below runs.
        val upgradeSkus = upgradeSkusVarargs.copyOf()
        coroutineScope.launch {
            val heldSubscriptions = queryPurchases(upgradeSkus, QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build())

            if (AppLog.isDebug()) {
                AppLog.d(logTag, "launchBillingFlow() -> heldSubscriptions: $heldSubscriptions")
            }
            // Exactly one matching held subscription becomes the old purchase token, so the flow
            // replaces it. With zero matches, or more than one, no update parameters are set.
            when (heldSubscriptions.size) {
                1 -> {
                    if (AppLog.isDebug()) {
                        AppLog.d(logTag, "launchBillingFlow() -> heldSubscriptions 1")
                    }
                    billingFlowParamsBuilder.setSubscriptionUpdateParams(
                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(heldSubscriptions[0].purchaseToken)
                            .build()
                    )
                }
                0 -> {
                    if (AppLog.isDebug()) {
                        AppLog.d(logTag, "launchBillingFlow() -> heldSubscriptions 0. Do nothing")
                    }
                }
                else -> {
                    if (AppLog.isDebug()) {
                        AppLog.d(logTag, "launchBillingFlow() -> ${heldSubscriptions.size} subscriptions subscribed to. Upgrade not possible.")
                    }
                }
            }

            // The flow starts with whatever update parameters were set above. The result of the
            // purchase itself arrives later, in purchasesUpdatedListener.
            val billingResult =
                billingClient.launchBillingFlow(activity, billingFlowParamsBuilder.build())

            val result = billingResult.responseCode == BillingClient.BillingResponseCode.OK
            if (AppLog.isDebug()) {
                AppLog.d(logTag, "launchBillingFlow() -> Emitting billingFlowInProcess : $result")
            }
            // Becomes true only when the flow started, which pauses manual refreshes until
            // purchasesUpdatedListener clears it. A failed start emits false right away.
            billingFlowInProcess.emit(result)
            if (!result) {
                if (AppLog.isDebug()) {
                    AppLog.d(logTag, "launchBillingFlow() -> Billing failed.  responseCode: ${billingResult.responseCode}, debugMessage: ${billingResult.debugMessage}")
                }
            }
        }
    }

    /**
     * Queries purchases and returns those that contain any of the given skus.
     * @param skus the skus to look for in the purchases.
     * @param queryPurchasesParams the [QueryPurchasesParams] to call queryPurchasesAsync() with
     * @return LinkedList of matching purchases.
     */
    private suspend fun queryPurchases(skus: Array<out String>, queryPurchasesParams: QueryPurchasesParams): List<Purchase> {

        val purchasesResult = billingClient.queryPurchasesAsync(queryPurchasesParams)
        val billingResult = purchasesResult.billingResult

        val purchases = LinkedList<Purchase>()
        // A failed query gives an empty list, so the billing flow goes ahead without update
        // parameters.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            if (AppLog.isDebug()) {
                AppLog.d(
                    logTag,
                    "getPurchases() -> Problem getting purchases. " +
                            "responseCode: ${billingResult.responseCode}, debugMessage ${billingResult.debugMessage}"
                )
            }
        } else {
            // A purchase is added once for each matching pair of requested id and product id. A
            // single purchase holding two requested ids therefore appears twice in the result.
            purchasesResult.purchasesList.forEach { iPurchase ->
                for (iSku in skus) {
                    for (purchaseSku in iPurchase.products) {
                        if (purchaseSku == iSku) {
                            purchases.add(iPurchase)
                        }
                    }
                }
            }
        }
        return purchases
    }

    /**
     * The companion extends SingletonHolder, parameterised with this controller and Context, and
     * passes it ControllerFactory. It also holds the timing constants.
     */
    companion object :
        SingletonHolder<GooglePlayBillingPurchaseController, Context>(ControllerFactory) {
        /**
         * The first reconnect delay, 1000 ms. Success and manual refresh reset to it.
         */
        private const val RECONNECT_TIMER_START_MILLISECONDS = 1L * 1000L
        /**
         * The largest reconnect delay, 900000 ms, which is 15 minutes.
         */
        private const val RECONNECT_TIMER_MAX_MILLISECONDS = 15L * 60L * 1000L
        /**
         * Product details older than 14400000 ms (4 hours) are queried again when a details flow
         * gains collectors.
         */
        private const val SKU_REFRESH_INTERVAL = 4L * 60L * 60L * 1000L
    }
}
