package com.ixvevex.asr.preferences

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.ixvevex.asr.billing.bridge.ApplicationContextHolder

/** The app's preferences over the application context that start-up sets; requireInit fails until it is set. */
object AppPreferences {
    val requireInit: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(checkNotNull(ApplicationContextHolder.context))
}
