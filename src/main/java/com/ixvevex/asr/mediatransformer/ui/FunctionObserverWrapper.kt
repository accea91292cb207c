/*
 * Adapts a Kotlin function into a LiveData Observer that forwards each new value to it.
 */
package com.ixvevex.asr.mediatransformer.ui

import kotlin.jvm.internal.FunctionAdapter
import androidx.lifecycle.Observer

class FunctionObserverWrapper<T : Any?>(private val function: (T?) -> Unit): Observer<T?>, FunctionAdapter {
    override fun onChanged(newValue: T?) {
        function.invoke(newValue)
    }

    /**
     * Equality and hash both come from the wrapped function, so two wrappers around one function
     * count as the same observer.
     */
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter &&
                getFunctionDelegate() == other.getFunctionDelegate()
    }

    override fun getFunctionDelegate(): Function<*> = function
    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }

}
