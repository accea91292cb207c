/*
 * Callback run when a showcase finishes; it only logs completion, and only when logging is
 * enabled.
 */
package com.ixvevex.asr.mediatransformer.ui

import com.ixvevex.asr.debug.AppLogger

class ShowcaseCompletedCallback(private val activity: AudioTrimmerActivity) : () -> Unit {
    override fun invoke() {
        if (AppLogger.isEnabled()) AppLogger.log(activity.tag, "showCaseAudioTrimmer() -> Showcasing completed")
    }
}
