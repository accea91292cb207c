package com.ixvevex.asr.common.viewbinding

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import unnamed.FragmentViewBindingDelegateAccessor

/**
 * Observes the views of the fragment to clear the reference to the binding when the views are destroyed
 */
internal class FragmentViewBindingDestroyObserver :
    DefaultLifecycleObserver {
    /**
     * Passes null for both arguments; the destroyed owner itself is not used.
     */
    override fun onDestroy(owner: LifecycleOwner) = FragmentViewBindingDelegateAccessor.setBinding(null, null)

}
