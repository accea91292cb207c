package com.ixvevex.asr.preferences

import com.ixvevex.asr.App

/** Flags and values of the app kept in its settings file. */
object AppPreferences {
    var audioTrimmerShowcaseShown: Boolean
        get() = App.getAppSettings().getSettingBoolean("AUDIO_TRIMMER_SHOWCASE_SHOWN", false)
        set(value) = App.getAppSettings().saveSettingBoolean("AUDIO_TRIMMER_SHOWCASE_SHOWN", value)

    var savedPushMessageJson: String?
        get() = App.getAppSettings().getSettingString("SAVED_PUSH_MESSAGE_JSON", null)
        set(value) = App.getAppSettings().saveSettingString("SAVED_PUSH_MESSAGE_JSON", value)
}
