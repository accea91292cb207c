package com.ixvevex.asr.paywall

import android.content.Context
import com.ixvevex.asr.App
import com.ixvevex.asr.commons.ActivityLauncher
import com.ixvevex.asr.commons.activity.UpgradeActivity

/** A free user's limit on a length in ms: at most limitMinutes minutes. */
data class PaywallLimit(val durationMs: Long, val limitMinutes: Int)

/** Decides whether a free user has reached a paid feature's limit, and then shows the upgrade screen. */
class PaywallManager private constructor(private val context: Context) {

    /** True when the user isn't paid and the length is over the limit; with showPaywall the upgrade screen opens. */
    fun isPaywalled(limit: PaywallLimit, showPaywall: Boolean): Boolean {
        val paywalled = !App.isPremium && limit.durationMs > limit.limitMinutes * 60_000L
        if (paywalled && showPaywall) {
            ActivityLauncher.start(context, UpgradeActivity::class.java)
        }
        return paywalled
    }

    companion object {
        fun get(context: Context) = PaywallManager(context)
    }
}
