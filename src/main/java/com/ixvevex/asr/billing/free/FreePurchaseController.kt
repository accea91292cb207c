/*
 * Tracks which free license tier the app is on and publishes the free SKU choices to
 * FreeSkuRepository. The chosen tier lives in BillingPreferences.freeSkuProductId, which every
 * method reads fresh. refreshAll first moves an expired rewarded-ads or trial tier to its
 * "expired" id, then rebuilds and publishes the item list. It runs when the instance is built,
 * each time the process resumes, and on every refresh event from PeriodicPurchaseRefreshWorker.
 * makeFreePurchase and resetToBasic write the same preference, so a later refresh sees their
 * choice.
 */
package com.ixvevex.asr.billing.free

import android.content.Context
import android.icu.text.NumberFormat
import android.icu.util.Currency
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.ixvevex.asr.billing.bridge.BillingPreferences
import com.ixvevex.asr.billing.bridge.PeriodicPurchaseRefreshWorker
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import com.ixvevex.asr.debug.AppLog
import com.ixvevex.asr.billing.bridge.BillingPeriods
import com.ixvevex.asr.billing.bridge.ContextUtils
import com.ixvevex.asr.billing.bridge.SkuItem as FreeSkuItem
import com.ixvevex.asr.billing.bridge.FreeSkuRepository
import com.ixvevex.asr.billing.bridge.Freer
import com.ixvevex.asr.billing.bridge.InstallInfo
import com.ixvevex.asr.billing.bridge.PurchaseResult
import com.ixvevex.asr.billing.bridge.SKU
import com.ixvevex.asr.billing.bridge.SingletonHolder
import com.ixvevex.asr.R.string

/**
 * The constructor is private, so callers get the single shared instance through the companion's
 * SingletonHolder.
 */
class FreePurchaseController private constructor(private val context: Context) : Freer,
    DefaultLifecycleObserver {
    private val tag = "Billing_FreePurchaseController"
    /**
     * The scope is created the first time getScope is called, which happens in init when the
     * refresh-event collector is launched.
     */
    private val scopeLazy by lazy { CoroutineScope(Dispatchers.IO) }

    /**
     * Builds the instance from the application context passed through ContextUtils.wrap, so the
     * stored context is not tied to the caller's activity.
     */
    companion object :
        SingletonHolder<FreePurchaseController, Context>({ FreePurchaseController(ContextUtils.wrap(it.applicationContext)) })

    /**
     * Order in init: register for lifecycle callbacks, start collecting refresh events on the IO
     * scope, then run one refresh on the calling thread.
     */
    init {
        if (AppLog.isEnabled() && AppLog.isDebug()) {
            AppLog.log(tag, "init()")
        }
        // Registering here makes onResume() re-run the expiry checks each time the
        // process returns to the foreground.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // Re-run the expiry checks whenever a purchase refresh is signalled
        PeriodicPurchaseRefreshWorker.observeRefreshPurchasesEvent().onEach {
            if (AppLog.isEnabled() && AppLog.isDebug()) {
                AppLog.log(tag, "init() -> observeRefreshPurchasesEvent()")
            }
            refreshAll()
        }.launchIn(getScope())
        refreshAll()

    }

    /**
     * ProcessLifecycleOwner delivers this when the whole app returns to the foreground, not per
     * activity.
     */
    override fun onResume(owner: LifecycleOwner) {
        if (AppLog.isEnabled() && AppLog.isDebug()) {
            AppLog.log(tag, "onResume()")
        }
        refreshAll()
    }


    /**
     * Both checks may rewrite freeSkuProductId, so they must run before updateFreeSKUItems, or the
     * published list would still mark the expired tier as selected.
     */
    private fun refreshAll() {
        checkIfPremiumWithRewardedAdsExpired()
        checkIfTrialExpired()
        updateFreeSKUItems()
    }

    /**
     * Stores the chosen SKU and republishes the list right away, so the selected flags follow the
     * new choice. The result is built with fixed values and has no failure path here.
     */
    override fun makeFreePurchase(freeSKU: SKU.FreeSKU): PurchaseResult {
        if (AppLog.isEnabled() && AppLog.isDebug()) {
            AppLog.log(tag, "makeFreePurchase() -> freeSKU: $freeSKU")
        }
        BillingPreferences.freeSkuProductId = freeSKU.productId
        if (freeSKU == SKU.FreeSKU.PremiumWithRewardedAds) {
            if (AppLog.isEnabled() && AppLog.isDebug()) {
                AppLog.log(tag, "makeFreePurchase() -> This is SKU.FreeSKU.PremiumWithRewardedAds. Updating premiumWithRewardedAdsVideoLastSeenTime")
            }
            // Each new selection of PremiumWithRewardedAds restarts its expiry window from now.
            BillingPreferences.premiumWithRewardedAdsVideoLastSeenTime = System.currentTimeMillis()
        }


        updateFreeSKUItems()
        return PurchaseResult(true, false, null)
    }


    /**
     * Only the preference changes. The published list is rebuilt on the next refreshAll or
     * purchase.
     */
    override fun resetToBasic() {
        if (AppLog.isEnabled() && AppLog.isDebug()) {
            AppLog.log(tag, "resetToBasic() -> Setting freeSkuProductId to BasicWithoutAds so we can start from scratch if payment is cancelled")
        }
        BillingPreferences.freeSkuProductId = SKU.FreeSKU.BasicWithoutAds.productId
    }

    private fun checkIfPremiumWithRewardedAdsExpired() {
        val savedFreeSKU = SKU.FreeSKU.fromProductId(BillingPreferences.freeSkuProductId)
        if (AppLog.isEnabled() && AppLog.isDebug()) {
            AppLog.log(tag, "checkIfPremiumWithRewardedAdsExpired() -> savedFreeSKU $savedFreeSKU")
        }
        if (savedFreeSKU == SKU.FreeSKU.PremiumWithRewardedAds) {
            // toHours truncates. With a period of 24 hours, a last-seen time 23 h 59 min ago gives
            // 23 and is not expired. 24 h 1 min gives 24 and is expired.
            val milliSecondsDiff = System.currentTimeMillis() - BillingPreferences.premiumWithRewardedAdsVideoLastSeenTime
            val hoursPassed = TimeUnit.MILLISECONDS.toHours(milliSecondsDiff)
            val isExpired = hoursPassed >= BillingPeriods.premiumWithRewardedAdsPeriodInHours()

            if (AppLog.isEnabled() && AppLog.isDebug()) {
                AppLog.log(
                    tag,
                    "checkIfPremiumWithRewardedAdsExpired() -> isExpired: $isExpired, hoursPassed: $hoursPassed, " +
                            "BillingPreferences.premiumWithRewardedAdsVideoLastSeenTime: ${BillingPreferences.premiumWithRewardedAdsVideoLastSeenTime}"
                )
            }
            if (isExpired) {
                if (AppLog.isEnabled() && AppLog.isDebug()) {
                    AppLog.log(
                        tag,
                        "checkIfPremiumWithRewardedAdsExpired() -> currentlySelected was SKU.FreeSKU.PremiumWithRewardedAds and isExpiredIfPremiumWithRewardedAds was true!"
                    )
                }
                // Once the tier is RewardedAdsExpired, this branch is skipped on later refreshes
                // until makeFreePurchase selects PremiumWithRewardedAds again.
                BillingPreferences.freeSkuProductId = SKU.FreeSKU.RewardedAdsExpired.productId
            }
        }
    }

    private fun checkIfTrialExpired() {
        val savedFreeSKU = SKU.FreeSKU.fromProductId(BillingPreferences.freeSkuProductId)
        if (AppLog.isEnabled() && AppLog.isDebug()) {
            AppLog.log(tag, "checkIfTrialExpired() -> savedFreeSKU $savedFreeSKU")
        }
        if (savedFreeSKU == SKU.FreeSKU.Trial) {
            // The trial is measured from the app's first install time, not from when Trial was
            // chosen.
            val installStartTime = InstallInfo.firstInstallTime(context)
            val milliSecondsDiff = System.currentTimeMillis() - installStartTime
            val hoursPassed = TimeUnit.MILLISECONDS.toHours(milliSecondsDiff)
            val isTrialExpired = hoursPassed >= BillingPeriods.initialTrialPeriodInHours()
            if (AppLog.isEnabled() && AppLog.isDebug()) {
                AppLog.log(tag, "checkIfTrialExpired() -> savedFreeSKU was null. isTrialExpired: $isTrialExpired," +
                    " initialTrialPeriodInHours: ${BillingPeriods.initialTrialPeriodInHours()}, " +
                    "firstInstallTime: $installStartTime, hoursPassed: $hoursPassed")
            }

            // With a trial period of 72 hours, 80 hours since install gives 80 >= 72, so the tier
            // becomes TrialExpired.
            if (isTrialExpired) {
                BillingPreferences.freeSkuProductId = SKU.FreeSKU.TrialExpired.productId
            }
        }

    }

    private fun updateFreeSKUItems() {
        if (AppLog.isEnabled() && AppLog.isDebug()) {
            AppLog.log(tag, "updateFreeSKUItems()")
        }
        // Every call replaces the repository's whole list with a new one built from the current
        // preference.
        FreeSkuRepository.setFreeSkuItems(buildAvailableFreeSKUItems())
    }

    private fun buildAvailableFreeSKUItems(): List<FreeSkuItem> {
        if (AppLog.isEnabled() && AppLog.isDebug()) {
            AppLog.log(tag, "buildAvailableFreeSKUItems()")
        }
        val savedFreeSKU = SKU.FreeSKU.fromProductId(BillingPreferences.freeSkuProductId)
        // The currency comes from the default locale and fraction digits are dropped, so
        // format(0L) gives a whole-unit zero price, for example "$0" under a US default locale.
        val locale = Locale.getDefault()
        val numberFormat = NumberFormat.getCurrencyInstance().apply {
            maximumFractionDigits = 0
            currency = Currency.getInstance(locale)
        }
        // Six items, one for each listed FreeSKU. The second argument is true only for the item
        // that equals the saved SKU; if the saved SKU matches none of them, no item is marked. The
        // first three items pass true and real string resources. The last three are status entries
        // (Trial, TrialExpired, RewardedAdsExpired): they pass false and 0 for both string ids.
        // FreeTrial and Trial are separate entries.
        return listOf(
            FreeSkuItem(
                true,
                savedFreeSKU == SKU.FreeSKU.FreeTrial,
                SKU.FreeSKU.FreeTrial,
                string.LICENSE_TYPE_FREE_TRIAL,
                string.ENJOY_THE_FULL_APP_FOR_FREE_FOR_THE_FIRST_DAYS,
                "",
                "",
                numberFormat.format(0L),
            ),

            FreeSkuItem(
                true,
                savedFreeSKU == SKU.FreeSKU.PremiumWithRewardedAds,
                SKU.FreeSKU.PremiumWithRewardedAds,
                string.LICENSE_TYPE_PREMIUM_WITH_REWARDED_ADS,
                string.ENABLE_ALL_FREATURES_BUT_WITH_ADS,
                "",
                "",
                numberFormat.format(0L)
            ),

            FreeSkuItem(
                true,
                savedFreeSKU == SKU.FreeSKU.BasicWithoutAds,
                SKU.FreeSKU.BasicWithoutAds,
                string.LICENSE_TYPE_BASIC_WITHOUT_ADS,
                string.PURCHASE_ANY_OTHER_SKU_TO_MAKE_THE_AD_BANNER_DISAPPEAR,
                "",
                "",
                numberFormat.format(0L)
            ),
            FreeSkuItem(
                false,
                savedFreeSKU == SKU.FreeSKU.Trial,
                SKU.FreeSKU.Trial,
                0,
                0,
                "",
                "",
                numberFormat.format(0L),
            ),
            FreeSkuItem(
                false,
                savedFreeSKU == SKU.FreeSKU.TrialExpired,
                SKU.FreeSKU.TrialExpired,
                0,
                0,
                "",
                "",
                numberFormat.format(0L),
            ),
            FreeSkuItem(
                false,
                savedFreeSKU == SKU.FreeSKU.RewardedAdsExpired,
                SKU.FreeSKU.RewardedAdsExpired,
                0,
                0,
                "",
                "",
                numberFormat.format(0L),
            ),
        )
    }

    /**
     * Returns the same lazily built IO scope that init uses for the refresh-event collector.
     */
    fun getScope() = scopeLazy
}
