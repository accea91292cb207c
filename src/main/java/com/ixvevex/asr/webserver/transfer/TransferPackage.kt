package com.ixvevex.asr.webserver.transfer

import android.net.Uri
import com.squareup.moshi.JsonClass

/**
 * What the web server hands to another device: its recordings with their notes and tags. Moshi reads
 * and writes these through the adapters beside them (found by name, as generateAdapter asks).
 */
@JsonClass(generateAdapter = true)
data class TransferPackage(val files: List<WebServerFile>) {
    companion object {
        /** Where the server answers the package. */
        const val PATH = "/transfer-package"

        /** Where the server answers a recording file. */
        @JvmStatic
        fun filePath(fileName: String): String = "/" + Uri.encode(fileName)
    }
}

@JsonClass(generateAdapter = true)
data class WebServerFile(
    val recordingId: Long,
    val recordingFileName: String,
    val recordingFileMime: String,
    val recordingDate: Long,
    val recordingFileSize: Long,
    val recordingNotes: List<WebServerFileNote>,
    val recordingTags: List<WebServerFileTag>,
    val isRecordingDeleted: Boolean,
    val isRecordingStarred: Boolean,
    val recordingGeoLocation: String?
)

@JsonClass(generateAdapter = true)
data class WebServerFileNote(val recordingId: Long, val body: String, val position: Long, val date: Long, val noteSource: Int)

@JsonClass(generateAdapter = true)
data class WebServerFileTag(val recordingId: Long, val name: String, val color: String, val importance: Int)
