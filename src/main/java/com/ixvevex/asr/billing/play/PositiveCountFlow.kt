package com.ixvevex.asr.billing.play

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits whether each upstream count is greater than zero.
class PositiveCountFlow constructor(private val upstream: Flow<Int>) : Flow<Boolean> {
    override suspend fun collect(value: FlowCollector<Boolean>) {
        // Each collect re-collects the upstream and emits one Boolean per count, with repeated
        // values kept.
        upstream.collect(PositiveCountCollector(value))
    }
}
