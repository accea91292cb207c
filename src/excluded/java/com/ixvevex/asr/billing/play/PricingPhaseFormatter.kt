package com.ixvevex.asr.billing.play

import com.android.billingclient.api.d

object PricingPhaseFormatter : (d.b) -> CharSequence {
    override operator fun invoke(phase: d.b): CharSequence {
        // Output order is billingPeriod, billingCycleCount, formattedPrice, recurrenceMode,
        // separated by ", ", with no trailing separator.
        val sb = StringBuilder()
        sb.append("billingPeriod: ")
        sb.append(phase.b())
        sb.append(", ")
        sb.append("billingCycleCount: ")
        sb.append(phase.a())
        sb.append(", ")
        sb.append("formattedPrice: ")
        sb.append(phase.c())
        sb.append(", ")
        sb.append("recurrenceMode: ")
        sb.append(phase.d())
        return sb.toString()
    }
}
