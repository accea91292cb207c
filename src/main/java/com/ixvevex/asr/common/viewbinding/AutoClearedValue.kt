/*
 * Holds a value for a Fragment property delegate and sets it back to null whenever the fragment's
 * current view lifecycle is destroyed. Between the fragment's create and destroy it watches
 * viewLifecycleOwnerLiveData, and each non-null view owner gets a ViewLifecycleObserver whose
 * onDestroy clears the value. Reading while the value is cleared throws IllegalStateException, so
 * reads must fall between a set and the view's destruction.
 */
package com.ixvevex.asr.common.viewbinding

import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A value holder that automatically clears the reference if the [fragment] views are destroyed.
 */
class AutoClearedValue<T : Any>(val fragment: Fragment) : ReadWriteProperty<Fragment, T> {
    private var value: T? = null

    init {
        val viewLifecycleObserver = Observer<LifecycleOwner?> { viewLifecycleOwner -> onOwnerChanged(viewLifecycleOwner) }

        fragment.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                // observeForever keeps receiving view owners regardless of the fragment's own
                // started state, and the matching removal happens in onDestroy.
                fragment.viewLifecycleOwnerLiveData.observeForever(viewLifecycleObserver)
            }

            override fun onDestroy(owner: LifecycleOwner) {
                fragment.viewLifecycleOwnerLiveData.removeObserver(viewLifecycleObserver)
            }
        })
    }


    /**
     * checkNotNull throws IllegalStateException with this message when the value is null.
     */
    @MainThread
    override fun getValue(thisRef: Fragment, property: KProperty<*>): T =
        checkNotNull(value) { "should never call auto-cleared-value get when it might not be available" }

    @MainThread
    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
        this.value = value
    }

    private fun onOwnerChanged(viewLifecycleOwner: LifecycleOwner?) = viewLifecycleOwner.observeOwner()


    /**
     * A null owner is a no-op through the safe calls, so only real view lifecycles get an
     * observer.
     */
    private fun LifecycleOwner?.observeOwner() = this?.lifecycle?.addObserver(ViewLifecycleObserver(this@AutoClearedValue))

    private fun assignValue(value: T?) {
        this.value = value
    }

    /**
     * Observes the views of the fragment to clear the reference to the value when the views are destroyed
     */
    private class ViewLifecycleObserver<T : Any>(
        private val autoClearedValue: AutoClearedValue<T>,
    ) : DefaultLifecycleObserver {

        override fun onDestroy(owner: LifecycleOwner) =
                autoClearedValue.assignValue(null)
    }
}
