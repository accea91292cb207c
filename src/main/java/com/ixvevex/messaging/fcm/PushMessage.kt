package com.ixvevex.messaging.fcm

import android.os.Parcelable
import com.google.firebase.messaging.RemoteMessage
import kotlinx.parcelize.Parcelize

enum class PushMessageType { AlertWithNotification, Notification, LegacyAlert, Ping, Update, NewVersionIconInTheMenu, Unknown }

/**
 * A pushed (or pulled) message, from its data keys: "Type", "Subject", "Body", "ExtraString" and
 * "SendFor" ("free", "pro" or "all").
 */
@Parcelize
data class PushMessage(val type: String?, val subject: String?, val body: String?, val extra: String?, val sendFor: String?) : Parcelable {

    /** "Alert" is the older alert type; an unknown or missing type is Unknown. */
    fun type(): PushMessageType = when (type) {
        "Alert" -> PushMessageType.LegacyAlert
        else -> PushMessageType.values().firstOrNull { it.name == type } ?: PushMessageType.Unknown
    }

    companion object {
        fun fromData(data: Map<String, String?>) = PushMessage(data["Type"], data["Subject"], data["Body"], data["ExtraString"], data["SendFor"])

        fun fromRemoteMessage(remoteMessage: RemoteMessage) = fromData(remoteMessage.data)
    }
}
