package com.ixvevex.server

import android.content.Context
import android.text.Html
import com.ixvevex.asr.App
import com.ixvevex.asr.AppHelper
import com.ixvevex.asr.room.repository.NoteRepository
import com.ixvevex.asr.room.repository.RecordingRepository
import com.ixvevex.asr.room.repository.RecordingTagRepository
import com.ixvevex.asr.webserver.transfer.TransferPackage
import com.ixvevex.asr.webserver.transfer.WebServerFile
import com.ixvevex.asr.webserver.transfer.WebServerFileNote
import com.ixvevex.asr.webserver.transfer.WebServerFileTag
import com.squareup.moshi.Moshi
import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.io.FileInputStream

/**
 * The Wi-Fi transfer server: its page lists the recordings folder's files as links, and each link
 * downloads that file.
 */
class WebServer(
    context: Context,
    private val configuration: WebServerConfiguration,
    private val callback: WebServerCallback
) : NanoHTTPD(configuration.port) {

    companion object {
        private const val DEFAULT_PORT = 8080

        /** The port the setting WEB_SERVER_PORT names, 8080 without one. */
        @JvmStatic
        fun getPort(): Int = App.getAppSettings().getSettingInt("WEB_SERVER_PORT", DEFAULT_PORT)
    }

    override fun serve(session: IHTTPSession): Response {
        if (session.uri == TransferPackage.PATH) {
            return newFixedLengthResponse(Response.Status.OK, "application/json", transferPackageJson())
        }
        val name = session.uri.trimStart('/')
        val file = File(configuration.filePath, name)
        if (name.isNotEmpty() && file.isFile && file.parentFile == configuration.filePath) {
            callback.onFileServed(file)
            return newFixedLengthResponse(Response.Status.OK, AppHelper.getMime(file.path), FileInputStream(file), file.length())
        }
        val title = Html.escapeHtml(configuration.applicationName)
        val page = StringBuilder("<html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1><ul>")
        configuration.filePath.listFiles()?.filter { it.isFile }?.sortedBy { it.name }?.forEach {
            page.append("<li><a href=\"").append(TransferPackage.filePath(it.name)).append("\">").append(Html.escapeHtml(it.name)).append("</a></li>")
        }
        return newFixedLengthResponse(page.append("</ul></body></html>").toString())
    }

    /** The recordings of the served folder with their notes and tags (the Notes table keeps no date or source of a note). */
    private fun transferPackageJson(): String {
        val files = RecordingRepository.getInstance().all.map { it to File(it.filePath) }
            .filter { (_, file) -> file.isFile && file.parentFile == configuration.filePath }
            .map { (recording, file) ->
                WebServerFile(recording.id, file.name, AppHelper.getMime(file.path), recording.date, file.length(),
                    NoteRepository.getInstance().getNotes(recording.id).map { WebServerFileNote(recording.id, it.body ?: "", it.position, recording.date, 0) },
                    RecordingTagRepository.getInstance().getTags(recording.id).map { WebServerFileTag(recording.id, it.name ?: "", it.color ?: "", it.importance) },
                    false, false, null)
            }
        return Moshi.Builder().build().adapter(TransferPackage::class.java).toJson(TransferPackage(files))
    }
}
