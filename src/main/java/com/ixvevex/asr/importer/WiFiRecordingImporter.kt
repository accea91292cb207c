package com.ixvevex.asr.importer

import android.content.Context
import com.ixvevex.asr.debug.AppLog
import com.ixvevex.asr.room.entities.Note
import com.ixvevex.asr.room.entities.RecordingFile
import com.ixvevex.asr.room.entities.RecordingTag
import com.ixvevex.asr.room.repository.NoteRepository
import com.ixvevex.asr.room.repository.RecordingRepository
import com.ixvevex.asr.room.repository.RecordingTagRepository
import com.ixvevex.asr.room.repository.TagRepository
import com.ixvevex.asr.webserver.transfer.TransferPackage
import com.ixvevex.asr.webserver.transfer.WebServerFile
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

/** Another device running the app's web server, at the address its Wi-Fi transfer screen shows. */
data class WiFiImportServer(val ip: String, val port: Int) {
    fun url(path: String) = "http://$ip:$port$path"
}

/** Imports the recordings another device's web server hands out, with their notes and tags. */
class WiFiRecordingImporter(private val context: Context) {
    private val client = OkHttpClient()

    /**
     * Fetches the server's package and imports each recording whose name storage does not hold yet, so a
     * second run imports nothing again. A tag of the same name is reused. An unreachable server imports
     * nothing; a failed download leaves no file behind.
     */
    fun runImport(server: WiFiImportServer, onNotification: (WorkerNotification) -> Unit, storage: File) {
        val transferPackage = try {
            client.newCall(Request.Builder().url(server.url(TransferPackage.PATH)).build()).execute().use {
                if (it.isSuccessful) Moshi.Builder().build().adapter(TransferPackage::class.java).fromJson(it.body!!.source()) else null
            }
        } catch (e: IOException) {
            AppLog.logException(e)
            null
        } catch (e: JsonDataException) {
            AppLog.logException(e)
            null
        } ?: return
        for (file in transferPackage.files) {
            val target = File(storage, file.recordingFileName)
            if (target.canonicalFile.parentFile != storage.canonicalFile || target.exists()) continue
            onNotification(WorkerNotification(NotificationChannels.IMPORT, file.recordingFileName))
            if (!download(server, file, target)) continue
            target.setLastModified(file.recordingDate)
            val recordingId = RecordingRepository.getInstance().insert(RecordingFile.Builder(context, target).build())
            file.recordingNotes.forEach {
                NoteRepository.getInstance().save(Note().apply { setText(it.body); setPosition(it.position); setRecordingId(recordingId) })
            }
            val tags = TagRepository.getInstance()
            RecordingTagRepository.getInstance().applyChanges(file.recordingTags.map {
                RecordingTag().apply { setRecordingId(recordingId); setTagId(tags.findByName(it.name)?.id ?: tags.insert(it.name, it.color)) }
            }, emptyList())
        }
    }

    private fun download(server: WiFiImportServer, file: WebServerFile, target: File): Boolean = try {
        client.newCall(Request.Builder().url(server.url(TransferPackage.filePath(file.recordingFileName))).build()).execute().use { response ->
            if (response.isSuccessful) target.outputStream().use { response.body!!.byteStream().copyTo(it) }
            response.isSuccessful
        }
    } catch (e: IOException) {
        AppLog.logException(e)
        target.delete()
        false
    }
}
