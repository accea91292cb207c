package com.ixvevex.messaging.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.ixvevex.asr.App
import com.ixvevex.asr.R
import com.ixvevex.asr.activity.MainActivity
import com.ixvevex.asr.messaging.push.model.SavedPushMessage
import com.ixvevex.asr.preferences.AppPreferences
import com.ixvevex.asr.update.UpdateChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Random

/**
 * The app's side of Firebase Messaging. It subscribes to (or leaves) the promo-notification topic; when
 * the request is done, a local "request-completed" broadcast carries its FCMResult under "key-for-bundle".
 * Firebase Messaging works through Google Play services: without them (as FCMRegistrationIntentService
 * checks too) its request would wait for them, so it fails at once.
 * It also acts on the messages FCMAppCommandProvider hands on, and saves the token to the server.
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

    /** A message names its type and whom it is for: "free", "pro" or "all". */
    fun shouldProcess(message: PushMessage) = when (message.sendFor) {
        null -> false
        "free" -> !App.isPro
        "pro" -> App.isPro
        else -> message.type != null
    }

    /**
     * Keeps the message and shows it as a notification that opens the app; with [showNotification]
     * (an alert with its notification) as a heads-up alert.
     */
    fun showMessage(message: PushMessage, showNotification: Boolean) {
        AppPreferences.savedPushMessageJson = SavedPushMessage(message.subject ?: "", message.body ?: "", false, 0).toJson()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = if (showNotification) channel else plainChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = if (showNotification) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT
            manager.createNotificationChannel(NotificationChannel(channelId, context.getString(R.string.push_messages), importance))
        }
        val open = Intent(context, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val notification = NotificationCompat.Builder(context, channelId)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                .setContentTitle(message.subject).setContentText(message.body).setSmallIcon(R.drawable.ic_launcher)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message.body)).setAutoCancel(true)
                .setPriority(if (showNotification) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
                .build()
        manager.notify(Random().nextInt(8999) + 1000, notification)
    }

    /** The older alert opened a screen of its own; a screen can't be opened from the background, so it comes as the alert notification. */
    fun handleLegacyAlert(message: PushMessage) = showMessage(message, true)

    /** The body holds a URL to call; its reply is not used. */
    fun handlePing(message: PushMessage) {
        try {
            OkHttpClient().newCall(Request.Builder().url(message.body ?: "").build()).execute().close()
        } catch (e: Exception) {
        }
    }

    /** Sends the registration to the server again. */
    fun handleUpdate() = FCMRegistrationIntentService.startRegistration(context)

    /** The body holds the newest version code; the list's menu offers the new version while it is above the installed one. */
    fun handleNewVersionIcon(message: PushMessage) {
        message.body?.trim()?.toIntOrNull()?.let { UpdateChecker(context).saveVersion(it) }
    }

    suspend fun saveToken(token: String): Boolean = withContext(Dispatchers.IO) {
        MessagingServer.post(context, "token", "{\"app\":\"${context.packageName}\",\"token\":\"$token\"}") != null
    }

    companion object {
        private const val channel = "push_messages"
        private const val plainChannel = "push_messages_plain"

        fun build(context: Context) = FCMAppInterface(context)
    }
}
