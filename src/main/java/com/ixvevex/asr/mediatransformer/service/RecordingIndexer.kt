package com.ixvevex.asr.mediatransformer.service

import android.content.Context
import android.net.Uri
import com.ixvevex.asr.room.entities.RecordingFile
import com.ixvevex.asr.room.repository.RecordingRepository
import java.io.File

/** A file to add to the recordings: the name it gets, where it is now and the folder it goes in. */
data class RecordingItem(val name: String, val uri: Uri, val directory: String, val size: Long, val dateModified: Long, val mime: String)

/**
 * Copies new files into their folder under their names and adds them to the recordings (the file
 * itself stays, for sharing). This program has no transcriber, so shouldTranscribe and
 * transcriberEngine change nothing.
 */
class RecordingIndexer(private val context: Context) {

    suspend fun index(
        rdiList: List<RecordingItem>,
        shouldAdd: Boolean,
        shouldTranscribe: Boolean,
        happenedAt: Boolean,
        recordingStorage: RecordingStorage,
        transcriberEngine: Any?,
    ) {
        for (item in rdiList) {
            val source = File(item.uri.path!!)
            val target = File(item.directory, item.name)
            if (source != target) {
                source.copyTo(target, overwrite = true)
            }
            target.setLastModified(item.dateModified)
            if (shouldAdd) {
                RecordingRepository.getInstance().insert(RecordingFile.Builder(context, target).build())
            }
        }
    }
}
