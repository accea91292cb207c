/*
 * Receives notification control broadcasts, turns each intent into a PlaybackCommand and hands it
 * to the shared PlaybackService controller, logging both the raw intent and the parsed command
 * when logging is enabled.
 */
package com.ixvevex.asr.playback.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ixvevex.asr.playback.PlaybackCommand
import com.ixvevex.asr.playback.PlaybackService
import unnamed.Logger

class NotificationControlActionsListener : BroadcastReceiver() {

    private val tag = "NotificationControlActionsListener"

    override fun onReceive(context: Context, intent: Intent?) {
        if (Logger.isEnabled()) {
            Logger.log(tag, "onReceive() -> intent: $intent")
        }

        // The intent may be null, and fromIntent receives it as it is.
        val commandEvent = PlaybackCommand.fromIntent(intent)

        if (Logger.isEnabled()) {
            Logger.log(tag, "onReceive() -> commandEvent: $commandEvent")
        }

        PlaybackService.controller.handleCommand(commandEvent)

    }

}
