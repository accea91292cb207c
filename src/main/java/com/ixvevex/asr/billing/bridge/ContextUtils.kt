package com.ixvevex.asr.billing.bridge

import android.content.Context
import android.content.res.Configuration
import com.ixvevex.asr.AppSettings
import java.util.Locale

/** Wraps a context in the language chosen in settings (SELECTED_LOCALE); with none chosen, the context as it is. */
object ContextUtils {
    fun wrap(context: Context): Context {
        val language = AppSettings(context).getSettingString(AppSettings.SELECTED_LOCALE, "")
        if (language.isNullOrEmpty()) {
            return context
        }
        val parts = language.split('_', '-')
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(if (parts.size > 1) Locale(parts[0], parts[1]) else Locale(parts[0]))
        return context.createConfigurationContext(configuration)
    }
}
