package com.ixvevex.messaging.fcm

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

enum class PrefsFile { FCMService }

/** A String kept in one preferences file under the name of the property it backs. */
object Preferences {
    fun get(context: Context, file: PrefsFile, default: String): ReadWriteProperty<Any?, String> = object : ReadWriteProperty<Any?, String> {
        private val preferences = context.getSharedPreferences(file.name, Context.MODE_PRIVATE)

        override fun getValue(thisRef: Any?, property: KProperty<*>) = preferences.getString(property.name, default) ?: default

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) = preferences.edit().putString(property.name, value).apply()
    }
}

object Topics {
    /** The topic every install of the app is subscribed to: its package name. */
    fun commonTopics(context: Context): Iterable<String> = listOf(context.packageName)
}
