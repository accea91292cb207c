package com.ixvevex.asr.storage

import android.content.Context
import android.net.Uri
import android.os.Parcelable
import android.provider.OpenableColumns
import kotlinx.parcelize.Parcelize
import java.io.File

/** A file handed to the app for import: where it is read from, its name, the name it is saved under and its size. */
@Parcelize
class MediaFile(val uri: Uri, val name: String, var fileName: String, val size: Long) : Parcelable {
    val extension: String
        get() = RecordingFiles.getExtension(name)
}

object MediaFileFactory {
    /**
     * Name and size as the Uri's provider reports them (a file Uri: the file's own). The duration is
     * not read here whatever loadDuration says: the copy's row reads it from the copied file.
     */
    @JvmStatic
    fun fromUri(context: Context, uri: Uri, loadDuration: Boolean): MediaFile {
        var name = uri.lastPathSegment ?: ""
        var size = if (uri.scheme == "file") File(uri.path!!).length() else 0L
        context.contentResolver.query(uri, null, null, null, null)?.use {
            val nameColumn = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeColumn = it.getColumnIndex(OpenableColumns.SIZE)
            if (it.moveToFirst()) {
                if (nameColumn >= 0 && !it.isNull(nameColumn)) name = it.getString(nameColumn)
                if (sizeColumn >= 0 && !it.isNull(sizeColumn)) size = it.getLong(sizeColumn)
            }
        }
        return MediaFile(uri, name, name, size)
    }
}
