/*
 * Broadcast receiver that reads the component picked from a share chooser and, only when logging
 * is enabled, logs it with the intent's extra keys; it has no other effect.
 */
package com.ixvevex.asr.mediatransformer.provider

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import com.ixvevex.asr.debug.AppLogger

class ShareTrimmedFileProviderResultReceiver : BroadcastReceiver() {
    private val tag = "ShareTrimmedFileProviderResultReceiver"

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or a missing extra leaves clickedComponent null, and it is only logged.
        val clickedComponent: ComponentName? = intent?.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT)
        if (AppLogger.isEnabled())
            AppLogger.log(tag, "onReceive() -> clickedComponent: $clickedComponent, intent: ${intent?.extras?.keySet()}")

    }

    companion object {

    }
}
