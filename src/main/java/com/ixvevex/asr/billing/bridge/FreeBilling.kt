package com.ixvevex.asr.billing.bridge

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

/** The free licences of FreePurchaseController, SKUs of the same hierarchy as the paid ones. */
object SKU {
    sealed class FreeSKU(val productId: String) : BillingSkus.Sku(productId) {
        object FreeTrial : FreeSKU("free_trial")
        object PremiumWithRewardedAds : FreeSKU("premium_with_rewarded_ads")
        object BasicWithoutAds : FreeSKU("basic_without_ads")
        object Trial : FreeSKU("trial")
        object TrialExpired : FreeSKU("trial_expired")
        object RewardedAdsExpired : FreeSKU("rewarded_ads_expired")

        companion object {
            fun fromProductId(productId: String?): FreeSKU? =
                listOf(FreeTrial, PremiumWithRewardedAds, BasicWithoutAds, Trial, TrialExpired, RewardedAdsExpired)
                    .firstOrNull { it.productId == productId }
        }
    }
}

interface Freer {
    fun makeFreePurchase(freeSKU: SKU.FreeSKU): PurchaseResult
    fun resetToBasic()
}

/** How long the free licences last, in hours. */
object BillingPeriods {
    fun initialTrialPeriodInHours(): Long = 72
    fun premiumWithRewardedAdsPeriodInHours(): Long = 48
}

/** The free licence items FreePurchaseController publishes. */
object FreeSkuRepository {
    val freeSkuItems = MutableStateFlow<List<SkuItem>>(emptyList())

    fun setFreeSkuItems(items: List<SkuItem>) {
        freeSkuItems.value = items
    }
}

object InstallInfo {
    fun firstInstallTime(context: Context): Long = context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
}

/** The free licence chosen and when a rewarded video was last seen, in the app's billing preferences. */
object BillingPreferences {
    private val preferences
        get() = checkNotNull(ApplicationContextHolder.context).getSharedPreferences("billing", Context.MODE_PRIVATE)

    var freeSkuProductId: String?
        get() = preferences.getString("freeSkuProductId", null)
        set(value) = preferences.edit().putString("freeSkuProductId", value).apply()

    var premiumWithRewardedAdsVideoLastSeenTime: Long
        get() = preferences.getLong("premiumWithRewardedAdsVideoLastSeenTime", 0L)
        set(value) = preferences.edit().putLong("premiumWithRewardedAdsVideoLastSeenTime", value).apply()
}
