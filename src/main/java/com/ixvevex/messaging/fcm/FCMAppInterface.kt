package com.ixvevex.messaging.fcm

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Subscribes to (or leaves) the promo-notification topic of Firebase Messaging; when the request
 * is done, a local "request-completed" broadcast carries its FCMResult under "key-for-bundle".
 * Firebase Messaging works through Google Play services: without them (as FCMRegistrationIntentService
 * checks too) its request would wait for them, so it fails at once.
 */
class FCMAppInterface(private val context: Context) {
    private val promoTopic = "promo"

    fun register() = report(FCMAction.REGISTRATION) { it.subscribeToTopic(promoTopic) }

    fun unregister() = report(FCMAction.UNREGISTRATION) { it.unsubscribeFromTopic(promoTopic) }

    private fun report(action: FCMAction, request: (FirebaseMessaging) -> Task<Void>) {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            send(false, action)
            return
        }
        request(FirebaseMessaging.getInstance()).addOnCompleteListener { send(it.isSuccessful, action) }
    }

    private fun send(success: Boolean, action: FCMAction) {
        val result = Intent("request-completed").putExtra("key-for-bundle", FCMResult(success, action))
        LocalBroadcastManager.getInstance(context).sendBroadcast(result)
    }
}
