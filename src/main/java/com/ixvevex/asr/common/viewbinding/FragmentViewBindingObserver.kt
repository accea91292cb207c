/*
 * Lifecycle observer whose onCreate throws a NullPointerException whenever its owner is created.
 */
package com.ixvevex.asr.common.viewbinding

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

internal class FragmentViewBindingObserver : DefaultLifecycleObserver {
    override fun onCreate(owner: LifecycleOwner) {
        throw NullPointerException()
    }
}
