/*
 * Defines the contract for a pull message request: subclasses give its text, build its request
 * data, report whether it is pending, send it and take a token.
 */
package com.ixvevex.asr.messaging.pull

import android.os.Parcelable

import androidx.annotation.Keep

import kotlinx.parcelize.Parcelize

/**
 * Abstract class for handling pull messages
 */
abstract class PullMessageRequest(val requestType: Type) {

    /**
     * Every instance reports the same fixed 2800 ms.
     */
    val timeoutMillis: Long
        get() = 2800L

    abstract fun getMessageText(): String

    abstract fun buildRequest(): PullRequestData

    abstract fun isPending(): Boolean

    abstract fun send()

    abstract fun setToken(token: String)

    @Parcelize
    @Keep
    enum class Type : Parcelable {
        NLL;

        companion object {
            const val ARG_KEY = "message-type-key"
        }
    }
}
