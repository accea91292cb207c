package com.ixvevex.messaging.fcm

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Subscribes to (or leaves) the promo-notification topic of Firebase Messaging; when the request
 * is done, a local "request-completed" broadcast carries its FCMResult under "key-for-bundle".
 */
class FCMAppInterface(private val context: Context) {
    private val promoTopic = "promo"

    fun register() = report(FirebaseMessaging.getInstance().subscribeToTopic(promoTopic), FCMAction.REGISTRATION)

    fun unregister() = report(FirebaseMessaging.getInstance().unsubscribeFromTopic(promoTopic), FCMAction.UNREGISTRATION)

    private fun report(task: Task<Void>, action: FCMAction) {
        task.addOnCompleteListener {
            val result = Intent("request-completed").putExtra("key-for-bundle", FCMResult(it.isSuccessful, action))
            LocalBroadcastManager.getInstance(context).sendBroadcast(result)
        }
    }
}
