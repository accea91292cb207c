package com.ixvevex.asr.mediatransformer.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.ixvevex.asr.R

/** The notifications of MediaTransformerService, on their own channel. */
object TransformerNotifications {
    private const val CHANNEL_ID = "media_transformer"

    private fun builder(context: Context): NotificationCompat.Builder {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.media_transformer_running), NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(R.drawable.ic_content_cut_24dp)
    }

    /** Shown while the service starts its queue. */
    fun first(context: Context): Notification =
        builder(context).setContentTitle(context.getString(R.string.media_transformer_running)).setProgress(0, 0, true).build()

    fun progress(context: Context, audioRequestId: String, currentProgress: Int, getDescription: String, abortIntent: PendingIntent?): Notification =
        builder(context).setContentTitle(getDescription).setProgress(100, currentProgress, currentProgress == 0).setOngoing(abortIntent != null)
            .apply { abortIntent?.let { addAction(0, context.getString(android.R.string.cancel), it) } }.build()

    fun error(context: Context, id: Int, errorText: String) {
        context.getSystemService(NotificationManager::class.java)!!.notify(id, builder(context).setContentTitle(errorText).build())
    }
}
