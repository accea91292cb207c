package com.ixvevex.asr.billing.play

import kotlinx.coroutines.CoroutineScope

import unnamed.dk0
import unnamed.kz0

object CoroutineScopeFactory : () -> CoroutineScope {
    override operator fun invoke(): CoroutineScope {
        // The builder is called on every invocation; this object caches no scope.
        return dk0.a.a(kz0.c())
    }
}
