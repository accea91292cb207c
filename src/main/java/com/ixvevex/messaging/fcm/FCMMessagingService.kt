/*
 * Receives Firebase Cloud Messaging callbacks and passes the work elsewhere. A new token triggers
 * registration through FCMRegistrationIntentService. An incoming message becomes a PushMessage and
 * is handed to the app's messaging content provider through a provider call instead of being
 * processed here. Deleted-message notices are only logged.
 */
package com.ixvevex.messaging.fcm

import android.net.Uri
import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.ixvevex.asr.R
import com.ixvevex.asr.debug.Logger

class FCMMessagingService : FirebaseMessagingService() {

    private val tag = this::class.java.simpleName

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Logger.getInstance().apply {
            if (isDebug)
                d(tag, "New token received: $token. Calling FcmRegistrationIntentService.startRegistration")
        }
        // `this` is the service itself, passed as the Context for starting registration.
        FCMRegistrationIntentService.startRegistration(this)

    }

    override fun onDeletedMessages() {
        Logger.getInstance().apply {
            if (isDebug)
                d(tag, "onDeletedMessages")
        }
    }


    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Logger.getInstance().apply {
            if (isDebug)
                d(tag, "Message received: ${remoteMessage.data}")
        }
        PushMessage.fromRemoteMessage(remoteMessage).apply {
            val message = this
            Bundle().apply {
                putParcelable(FcmContract.arg(), message)
                Logger.getInstance().apply {
                    if (isDebug)
                        d(tag, "Message was Not null. Calling content provider command METHOD_PROCESS_MESSAGE")
                }
                contentResolver.call(Uri.parse("content://${applicationContext.getString(R.string.messaging_provider_authority)}"), FcmContract.methodProcessMessage(), null, this)
            }
        }
    }


}
