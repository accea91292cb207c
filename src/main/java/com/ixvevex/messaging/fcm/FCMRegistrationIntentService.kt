/*
 * Runs as JobIntentService work that keeps the FCM token held in preferences in step with the
 * server and with topic subscriptions. startRegistration enqueues the work. When Google Play
 * services are available, onHandleWork fetches the current token. Only if it differs from the
 * saved one does it store it, ask the messaging ContentProvider to save it on the server and
 * subscribe to the common topics. A failed server save clears the saved token so that the next run
 * sees a mismatch and tries again.
 */
package com.ixvevex.messaging.fcm

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.JobIntentService
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.ixvevex.asr.R
import com.ixvevex.asr.debug.Logger

class FCMRegistrationIntentService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        with(applicationContext) {
            val pf = Preferences.get(this, PrefsFile.FCMService, "")
            // Reads and writes of fcmToken go through the pf delegate, so each assignment below is
            // made through the FCMService preferences.
            var fcmToken: String by pf

            if (Logger.get().isVisible) {
                Logger.get().d(tag, "onHandleWork")
            }
            if (isPlayServicesAvailable()) {
                try {
                    // Tasks.await blocks this background work thread until the token task ends and
                    // throws if the task fails; the outer catch then prints the stack trace and
                    // skips every later step.
                    val instanceIDResult = Tasks.await(FirebaseMessaging.getInstance().token)
                    if (Logger.get().isVisible) {
                        Logger.get().d(tag, "Instance ID FCM token: ${instanceIDResult}. Saved FCM token: $fcmToken")
                    }
                    // With an unchanged token nothing else runs: no server call and no topic
                    // subscription.
                    if (instanceIDResult != fcmToken) {
                        // The new token is stored before the server call and cleared again below
                        // if that call does not report success.
                        fcmToken = instanceIDResult
                        if (Logger.get().isVisible) {
                            Logger.get().d(tag, "Save token to the server because FCM token is different than ${instanceIDResult} saved token $fcmToken")
                        }
                        if (Logger.get().isVisible) {
                            Logger.get().d(tag, "Save or update on the server")
                        }
                        val uri = Uri.parse("content://" + getString(R.string.messaging_provider_authority))
                        // A null Bundle, a missing result key or an exception counts as failure.
                        val result = try {
                            contentResolver.call(uri, FcmContract.methodSaveToServer(), fcmToken, null)?.getBoolean(FcmContract.resultKey(), false) ?: false
                        } catch (e: Exception) {
                            e.printStackTrace()
                            false
                        }
                        if (!result) {
                            //Server request failed. Clear saved token
                            if (Logger.get().isVisible) {
                                Logger.get().d(tag, "Server request failed. Clear saved token")
                            }
                            fcmToken = ""
                        }
                        if (Logger.get().isVisible) {
                            Logger.get().d(tag, "Subscribe to common topics")
                        }
                        // Subscription runs whether or not the server save succeeded.
                        subscribeToTopics()
                        if (Logger.get().isVisible) {
                            Logger.get().d(tag, "Let UI know")
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                if (Logger.get().isVisible) {
                    Logger.get().d(tag, "Cannot find Google Play services! Do nothing")
                }
            }
        }
    }

    fun isPlayServicesAvailable(): Boolean {
        // Any status other than SUCCESS, such as missing or outdated services, counts as
        // unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
    }

    fun subscribeToTopics() {
        // Each subscription has its own try, so an exception from one topic does not stop the
        // rest.
        Topics.commonTopics(applicationContext).forEach {
            if (Logger.get().isVisible) {
                Logger.get().d(tag, "Subscribing to topic ==> $it")
            }
            try {
                FirebaseMessaging.getInstance().subscribeToTopic(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        /**
         * Job id passed to enqueueWork; JobIntentService expects the same id for every enqueue of
         * this service class.
         */
        private const val requestCode = 1947995060
        private val tag = "FcmRegistrationIntentService"

        fun startRegistration(context: Context) {
            if (Logger.get().isVisible) {
                Logger.get().d(tag, "startRegistration")
            }
            val intent = Intent(context.applicationContext, FCMRegistrationIntentService::class.java)
            if (Logger.get().isVisible) {
                Logger.get().d(tag, "enqueueWork")
            }
            JobIntentService.enqueueWork(context.applicationContext, FCMRegistrationIntentService::class.java, requestCode, intent)
        }
    }


}
