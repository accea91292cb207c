/*
 * Adapts a Boolean collector to take numeric values, forwarding whether each value is greater than
 * zero.
 */
package com.ixvevex.asr.billing.play

import kotlinx.coroutines.flow.FlowCollector

class PositiveCountCollector<T> constructor(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A non-numeric value throws ClassCastException; 0.5 truncates to 0 and emits false.
        return downstream.emit((value as Number).toInt() > 0)
    }
}
