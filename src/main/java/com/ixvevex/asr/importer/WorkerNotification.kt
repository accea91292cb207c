package com.ixvevex.asr.importer

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.ixvevex.asr.R
import com.ixvevex.asr.activity.NewRecordingsActivity

object NotificationChannels {
    const val IMPORT = "asr_import"
}

/** What an import worker's notification says: the file being imported, or nothing yet. */
open class WorkerNotification(val channel: String, val text: String?)

/** Shown as the work starts, before anything is imported. */
class InitialWorkerNotification(channel: String) : WorkerNotification(channel, null)

object WorkerNotificationFactory {
    /** The import workers' foreground notification; a tap opens the recordings list. */
    @JvmStatic
    fun create(context: Context, content: WorkerNotification, channel: String): Notification {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.getSystemService(android.app.NotificationManager::class.java)!!.createNotificationChannel(
                android.app.NotificationChannel(channel, context.getString(R.string.importing_recordings), android.app.NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(context.getString(R.string.importing_recordings))
            .setContentText(content.text)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(context, 0, Intent(context, NewRecordingsActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .build()
    }
}
