package com.ixvevex.messaging.fcm

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** The outcome of a promo-notification request, sent with the "request-completed" broadcast. */
@Parcelize
data class FCMResult(private val success: Boolean, private val action: FCMAction) : Parcelable {
    fun isSuccess() = success
    fun getAction() = action
}
