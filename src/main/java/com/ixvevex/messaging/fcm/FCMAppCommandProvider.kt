/*
 * Exposes an Android ContentProvider that serves only as a command entry point through call(). The
 * insert, query, update, getType and delete overrides return fixed values and touch no data.
 * onCreate builds the FCMAppInterface that every command delegates to, so call() works only after
 * onCreate has returned true. call() matches the method name against FcmContract. The
 * process-message command unparcels a PushMessage, lets shouldProcess gate it and routes it by
 * type to a handler. The save command blocks on saveToken and returns the outcome in a Bundle, and
 * FCMRegistrationIntentService reaches it through ContentResolver.call.
 */
package com.ixvevex.messaging.fcm

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import kotlinx.coroutines.runBlocking
import com.ixvevex.asr.debug.Logger

class FCMAppCommandProvider : ContentProvider() {

    val TAG = "FCMAppCommandProvider"

    /**
     * Set only in onCreate; if onCreate found no context it stays unset, and any call() that
     * reaches it throws UninitializedPropertyAccessException.
     */
    private lateinit var fcmAppInterface: FCMAppInterface

    /**
     * Returns a Bundle only for the save command with a non-null token; the process-message
     * command, a null token and any unknown method name all end at the final return null, so
     * callers cannot tell them apart by the result.
     */
    override fun call(method: String, methodArgument: String?, messageInBundle: Bundle?): Bundle? {
        if (Logger.get().isVisible) {
            Logger.get().d(TAG, "Call method: $method, methodArgument: $methodArgument, messageInBundle: $messageInBundle")
        }
        // Brings FcmContract into scope so its method-name and key functions can be used as when
        // branches and bundle keys without qualification.
        with(FcmContract) {
            when (method) {
                methodProcessMessage() -> {
                    if (Logger.get().isVisible) {
                        Logger.get().d(TAG, "METHOD_PROCESS_MESSAGE")
                    }
                    // A null Bundle, or no PushMessage under the arg() key, skips processing
                    // silently.
                    messageInBundle?.getParcelable<PushMessage>(arg())?.let {
                        with(fcmAppInterface) {
                            // Messages rejected by shouldProcess are dropped without reaching any
                            // handler.
                            if (shouldProcess(it)) {
                                if (Logger.get().isVisible) {
                                    Logger.get().d(TAG, "METHOD_PROCESS_MESSAGE: shouldMessageBeProcessed is True")
                                }
                                // The two alert-style types share showMessage and differ only in
                                // the showNotification flag; Update is the only handler not given
                                // the message, and types with no branch fall to the empty else and
                                // are ignored.
                                when (it.type()) {
                                    PushMessageType.AlertWithNotification -> {
                                        if (Logger.get().isVisible) {
                                            Logger.get().d(TAG, "PushMessageType.AlertWithNotification")
                                        }
                                        showMessage(it, showNotification = true)
                                    }
                                    PushMessageType.Notification -> {
                                        if (Logger.get().isVisible) {
                                            Logger.get().d(TAG, "PushMessageType.Notification")
                                        }
                                        showMessage(it, showNotification = false)
                                    }
                                    PushMessageType.LegacyAlert -> {
                                        if (Logger.get().isVisible) {
                                            Logger.get().d(TAG, "PushMessageType.LegacyAlert")
                                        }
                                        handleLegacyAlert(it)
                                    }
                                    PushMessageType.Ping -> {
                                        if (Logger.get().isVisible) {
                                            Logger.get().d(TAG, "PushMessageType.Ping")
                                        }
                                        handlePing(it)
                                    }
                                    PushMessageType.Update -> {
                                        if (Logger.get().isVisible) {
                                            Logger.get().d(TAG, "PushMessageType.Update")
                                        }
                                        handleUpdate()
                                    }
                                    PushMessageType.NewVersionIconInTheMenu -> {
                                        if (Logger.get().isVisible) {
                                            Logger.get().d(TAG, "PushMessageType.NewVersionIconInTheMenu")
                                        }
                                        handleNewVersionIcon(it)
                                    }
                                    else -> {
                                    }
                                }
                            }
                        }
                    }
                }
                methodSaveToServer() -> {
                    if (Logger.get().isVisible) {
                        Logger.get().d(TAG, "METHOD_SAVE_TO_SERVER. Token is $methodArgument")
                    }
                    methodArgument?.let {
                        // runBlocking holds the thread that entered call() until the suspending
                        // saveToken finishes, which is what lets the synchronous
                        // ContentResolver.call in the registration service receive the server
                        // result.
                        val result = runBlocking { (fcmAppInterface.saveToken(it)) }
                        if (Logger.get().isVisible) {
                            Logger.get().d(TAG, "METHOD_SAVE_TO_SERVER result is $result")
                        }
                        // Returns directly out of call(), so a false result still yields a Bundle;
                        // only the boolean under resultKey() tells success from failure.
                        return Bundle().apply {
                            putBoolean(resultKey(), result)
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Returning false when no context is available leaves fcmAppInterface uninitialized.
     */
    override fun onCreate(): Boolean {
        context?.let {
            fcmAppInterface = FCMAppInterface.build(it)
            return true
        }
        return false
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun getType(uri: Uri): String? {
        return ""
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }
}
