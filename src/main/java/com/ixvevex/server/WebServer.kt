package com.ixvevex.server

import android.content.Context
import android.net.Uri
import android.text.Html
import com.ixvevex.asr.AppHelper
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

        @JvmStatic
        fun getPort(): Int = DEFAULT_PORT
    }

    override fun serve(session: IHTTPSession): Response {
        val name = session.uri.trimStart('/')
        val file = File(configuration.filePath, name)
        if (name.isNotEmpty() && file.isFile && file.parentFile == configuration.filePath) {
            callback.onFileServed(file)
            return newFixedLengthResponse(Response.Status.OK, AppHelper.getMime(file.path), FileInputStream(file), file.length())
        }
        val title = Html.escapeHtml(configuration.applicationName)
        val page = StringBuilder("<html><head><meta charset=\"utf-8\"><title>$title</title></head><body><h1>$title</h1><ul>")
        configuration.filePath.listFiles()?.filter { it.isFile }?.sortedBy { it.name }?.forEach {
            page.append("<li><a href=\"/").append(Uri.encode(it.name)).append("\">").append(Html.escapeHtml(it.name)).append("</a></li>")
        }
        return newFixedLengthResponse(page.append("</ul></body></html>").toString())
    }
}
