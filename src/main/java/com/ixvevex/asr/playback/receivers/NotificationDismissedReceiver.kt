/*
 * Receives the notification-dismissed broadcast and only logs the intent when logging is enabled;
 * it starts no playback action.
 */
package com.ixvevex.asr.playback.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ixvevex.asr.debug.Logger

class NotificationDismissedReceiver : BroadcastReceiver() {
    private val tag = "NotificationDismissedReceiver"
    override fun onReceive(context: Context, intent: Intent) {
        if (Logger.isEnabled()) {
            Logger.log(tag, "onReceive() -> action: $intent")
        }
    }
}
