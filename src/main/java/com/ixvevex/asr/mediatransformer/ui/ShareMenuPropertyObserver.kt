/*
 * Backs a Boolean delegated property that logs each assignment and rebuilds the activity's options
 * menu only when the value actually changes.
 */
package com.ixvevex.asr.mediatransformer.ui

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty
import com.ixvevex.asr.debug.AppLogger

class ShareMenuPropertyObserver(initialValue: Boolean, private val activity: AudioTrimmerActivity) : ObservableProperty<Boolean>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
        if (AppLogger.isEnabled()) AppLogger.log(activity.tag, "showShareSelectedClipMenu -> oldValue: $oldValue, newValue: $newValue")
        // Assigning the same value again skips menu invalidation.
        if (oldValue != newValue) activity.invalidateOptionsMenu()
    }
}
