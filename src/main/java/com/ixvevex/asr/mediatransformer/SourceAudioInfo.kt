package com.ixvevex.asr.mediatransformer

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.content.FileProvider
import com.ixvevex.asr.mediatransformer.provider.ShareTrimmedFileProviderResultReceiver

/**
 * The recording an editing job starts from: its row in the recordings, its file name, where it is,
 * its format (MIME type), length in ms, size in bytes and the playback position it was opened at.
 */
data class SourceAudioInfo(
    val recordingId: Long,
    val displayName: String,
    val uri: Uri,
    val audioFormat: String = "",
    val duration: Long = 0,
    val fileSize: Long = 0,
    val seekPosition: Long = 0,
) {
    fun saveToIntent(intent: Intent) {
        intent.putExtras(Bundle().also { saveToBundle(it) })
    }

    fun saveToBundle(bundle: Bundle) {
        bundle.putLong(KEY_ID, recordingId)
        bundle.putString(KEY_NAME, displayName)
        bundle.putParcelable(KEY_URI, uri)
        bundle.putString(KEY_FORMAT, audioFormat)
        bundle.putLong(KEY_DURATION, duration)
        bundle.putLong(KEY_SIZE, fileSize)
        bundle.putLong(KEY_SEEK, seekPosition)
    }

    /** Offers a trimmed clip to other apps through ShareTrimmedFileProvider; the chosen app is told to ShareTrimmedFileProviderResultReceiver. */
    fun share(activity: Activity, trimmedFile: TransformState.TrimmedFile) {
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.ShareTrimmedFileProvider", trimmedFile.file)
        val send = Intent(Intent.ACTION_SEND).setType(audioFormat.ifEmpty { "audio/*" }).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val chosen = PendingIntent.getBroadcast(activity, 0, Intent(activity, ShareTrimmedFileProviderResultReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        activity.startActivity(Intent.createChooser(send, displayName, chosen.intentSender))
    }

    companion object {
        private const val KEY_ID = "sourceAudioInfo.recordingId"
        private const val KEY_NAME = "sourceAudioInfo.displayName"
        private const val KEY_URI = "sourceAudioInfo.uri"
        private const val KEY_FORMAT = "sourceAudioInfo.audioFormat"
        private const val KEY_DURATION = "sourceAudioInfo.duration"
        private const val KEY_SIZE = "sourceAudioInfo.fileSize"
        private const val KEY_SEEK = "sourceAudioInfo.seekPosition"

        fun fromIntent(intent: Intent?): SourceAudioInfo? = fromBundle(intent?.extras)

        @Suppress("DEPRECATION")
        fun fromBundle(bundle: Bundle?): SourceAudioInfo? {
            val uri = bundle?.getParcelable<Uri>(KEY_URI) ?: return null
            return SourceAudioInfo(bundle.getLong(KEY_ID), bundle.getString(KEY_NAME, ""), uri, bundle.getString(KEY_FORMAT, ""),
                bundle.getLong(KEY_DURATION), bundle.getLong(KEY_SIZE), bundle.getLong(KEY_SEEK))
        }
    }
}
