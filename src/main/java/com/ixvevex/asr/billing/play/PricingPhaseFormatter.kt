/*
 * Renders one pricing phase as a single line of labeled fields, in the order billing period, cycle
 * count, formatted price and recurrence mode.
 */
package com.ixvevex.asr.billing.play

import com.android.billingclient.api.ProductDetails

object PricingPhaseFormatter : (ProductDetails.PricingPhase) -> CharSequence {
    override operator fun invoke(phase: ProductDetails.PricingPhase): CharSequence {
        val sb = StringBuilder()
        sb.append("billingPeriod: ")
        sb.append(phase.billingPeriod)
        sb.append(", ")
        sb.append("billingCycleCount: ")
        sb.append(phase.billingCycleCount)
        sb.append(", ")
        sb.append("formattedPrice: ")
        sb.append(phase.formattedPrice)
        sb.append(", ")
        sb.append("recurrenceMode: ")
        sb.append(phase.recurrenceMode)
        // For a phase with period P1M, 3 cycles, price 4.99 and mode 1, this gives "billingPeriod:
        // P1M, billingCycleCount: 3, formattedPrice: 4.99, recurrenceMode: 1", with no trailing
        // separator.
        return sb.toString()
    }
}
