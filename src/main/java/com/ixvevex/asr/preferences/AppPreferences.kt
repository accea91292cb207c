package com.ixvevex.asr.preferences

import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.ixvevex.asr.App
import com.ixvevex.asr.billing.bridge.ApplicationContextHolder

/**
 * Flags and values of the app kept in its settings file. requireInit, read at start, gives the preferences over the
 * application context that start-up sets, and fails until it is set.
 */
object AppPreferences {
    val requireInit: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(checkNotNull(ApplicationContextHolder.context))

    var audioTrimmerShowcaseShown: Boolean
        get() = App.getAppSettings().getSettingBoolean("AUDIO_TRIMMER_SHOWCASE_SHOWN", false)
        set(value) = App.getAppSettings().saveSettingBoolean("AUDIO_TRIMMER_SHOWCASE_SHOWN", value)

    var savedPushMessageJson: String?
        get() = App.getAppSettings().getSettingString("SAVED_PUSH_MESSAGE_JSON", null)
        set(value) = App.getAppSettings().saveSettingString("SAVED_PUSH_MESSAGE_JSON", value)

    val recordFromBluetooth: Boolean
        get() = App.getAppSettings().getSettingBoolean("RECORD_FROM_BLUETOOTH", false)

    var recordFromBluetoothPromotionCount: Int
        get() = App.getAppSettings().getSettingInt("RECORD_FROM_BLUETOOTH_PROMOTION_COUNT", 0)
        set(value) = App.getAppSettings().saveSettingInt("RECORD_FROM_BLUETOOTH_PROMOTION_COUNT", value)
}
