package com.ixvevex.asr.preferences

import androidx.preference.PreferenceManager
import com.ixvevex.asr.App

/** Values the app keeps in its default preferences. */
object AppPreferences {
    private val preferences get() = PreferenceManager.getDefaultSharedPreferences(App.getContext())

    var savedPushMessageJson: String?
        get() = preferences.getString("savedPushMessageJson", null)
        set(value) = preferences.edit().putString("savedPushMessageJson", value).apply()
}
