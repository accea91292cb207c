/*
 * Returns a new CoroutineScope on Dispatchers.Main for each call, so work launched in it starts on
 * the main thread.
 */
package com.ixvevex.asr.billing.play

import kotlinx.coroutines.CoroutineScope

import kotlinx.coroutines.Dispatchers

object CoroutineScopeFactory : () -> CoroutineScope {
    override operator fun invoke(): CoroutineScope {
        return CoroutineScope(Dispatchers.Main)
    }
}
