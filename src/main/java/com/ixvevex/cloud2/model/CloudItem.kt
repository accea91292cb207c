/*
 * Describes one recording queued for cloud storage as a serializable record: database id, content
 * Uri, optional File, size, duration, MIME type and creation time. Each new instance, including
 * one decoded from JSON, derives a storage-safe name from rawAttachmentName. That name is kept out
 * of the JSON. toJson encodes through the shared JsonProvider instance, and
 * getGoogleDriveCorrectedMime rewrites two audio MIME types.
 */
package com.ixvevex.cloud2.model

import android.net.Uri
import java.io.File
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import com.ixvevex.asr.debug.DebugLog
import com.ixvevex.asr.commons.FileNameSanitizer
import com.ixvevex.cloud2.model.FileSerializer
import com.ixvevex.cloud2.model.JsonProvider
import com.ixvevex.cloud2.model.UriSerializer

@Serializable
data class CloudItem(
    @SerialName("itemIdInAppDb")
    val itemIdInAppDb: Long,
    @SerialName("contentUri")
    @Serializable(with = UriSerializer::class)
    val contentUri: Uri,
    @SerialName("file")
    @Serializable(with = FileSerializer::class)
    val file: File? = null,
    @SerialName("rawAttachmentName")
    val rawAttachmentName: String,
    @SerialName("notes")
    val notes: String? = null,
    @SerialName("size")
    val size: Long,
    @SerialName("duration")
    val duration: Long,
    @SerialName("mime")
    val mime: String,
    @SerialName("createdDate")
    val createdDate: Long,
    @SerialName("displayName")
    val displayName: String? = null
) {
    /**
     * Declared before name because property initializers run in order; buildName reads logTag,
     * which would still be null if it came later.
     */
    @Transient
    private val logTag = "CloudItem"

    @Transient
    var name = buildName()

    private fun buildName(): String {
        // Deletes every listed reserved character, so "a:b?.m4a" becomes "ab.m4a" before
        // FileNameSanitizer and trim run on the result.
        val pattern: Pattern = Pattern.compile("[:\"<>|\\\\/#%?*{}&\$^=']")
        val matcher: Matcher = pattern.matcher(rawAttachmentName)
        val replaceAll = matcher.replaceAll("")
        val sanitizeFileName = FileNameSanitizer.sanitize(replaceAll)
        val newName = sanitizeFileName.trim()
        if (DebugLog.isEnabled)
            DebugLog.log(logTag, "Raw name: $rawAttachmentName Sanitised name: $newName")
        return newName
    }

    fun getGoogleDriveCorrectedMime(): String {
      // Compares in lower case, so "Audio/Opus" yields "audio/ogg"; any other value comes back
      // unchanged, keeping its original case.
      return if (mime.lowercase(Locale.ENGLISH) == "audio/opus") {
            "audio/ogg"
        } else if (mime.lowercase(Locale.ENGLISH) == "audio/mp4a-latm") {
            "audio/mp4"
        } else {
            mime
        }
    }

    fun toJson(): String {
        val json = JsonProvider.get()
        return json.encodeToString(serializer(),this)
    }
}
