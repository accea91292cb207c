/*
 * Returns a new Handler bound to the given context's main looper on each call.
 */
package com.ixvevex.asr.billing.play

import android.content.Context
import android.os.Handler

class MainHandlerProvider constructor(private val context: Context) : () -> Handler {
    override operator fun invoke(): Handler {
        return Handler(context.getMainLooper())
    }
}
