/*
 * Exposes files in the attachment folder to other apps through content URIs made of contentUri,
 * the file segment and a file name. createAttachmentUri builds such a URI, and getType maps its
 * file name to a MIME type. openFile hands out a read-only descriptor, and query returns one row
 * of metadata such as display name and size. openFile and query both reject URIs whose decoded
 * text contains "../" and take the file name from the last path segment. Insert, update and delete
 * change nothing.
 */
package com.ixvevex.asr.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
import com.ixvevex.asr.App
import java.io.File
import java.io.FileNotFoundException
import com.ixvevex.asr.debug.Logger
import com.ixvevex.asr.storage.FileHelper
import com.ixvevex.asr.storage.MimeHelper

class AttachmentProvider : ContentProvider() {
    companion object AttachmentUris {
        private val logTag = "AttachmentProvider"
        private const val authority: String = "com.ixvevex.asr.provider.AttachmentProvider"
        /**
         * One matcher is shared by all instances through the companion object, and it is filled in
         * the instance initializer below.
         */
        private val uriMatcher: UriMatcher =
            UriMatcher(UriMatcher.NO_MATCH)
        private const val fileMatchCode = 1
        val filePathSegment: String = "file"
        val contentUri: Uri = Uri.parse("content://$authority")

        /**
         * For example, "a.pdf" gives contentUri followed by /file/a.pdf. appendPath encodes the
         * name, so a character such as '/' stays inside the single last segment.
         */
        fun createAttachmentUri(fileName: String): Uri {
            return contentUri.buildUpon()
                .appendPath(filePathSegment)
                .appendPath(fileName)
                .build().also {
                    if (App.isDebug) Logger.log(logTag, "Created attachment uri is $it")
                }
        }
    }

    init {
        // The pattern matches exactly one segment after file. So file/a.pdf matches, but
        // file/x/a.pdf or a URI without the file segment does not.
        uriMatcher.addURI(
            authority, "$filePathSegment/*", fileMatchCode
        )
    }

    override fun getType(uri: Uri): String {
        // The MIME type is looked up from the name before the match check, but it is returned only
        // for matching URIs. Any other URI gets an empty string.
        val fileName = uri.lastPathSegment
        val mime = MimeHelper.getMime(fileName)
        if (App.isDebug) Logger.log(
            logTag, "Get mime type for uri: $uri\n" +
                    "File name: $fileName\n" +
                    "Mime: $mime"
        )
        return if (uriMatcher.match(uri) == fileMatchCode) {
            mime
        } else {
            ""
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (App.isDebug) Logger.log(logTag, "Open file uri: $uri")
        // The check runs on the decoded string, so an encoded form is caught as well as a literal
        // "../".
        if (Uri.decode(uri.toString()).contains("../")) {
            throw SecurityException("$uri is not allowed!")
        }
        if (uriMatcher.match(uri) != fileMatchCode) {
            if (App.isDebug) Logger.log(logTag, "Wrong Uri. $uri does not match")
            throw FileNotFoundException(uri.path)
        }
        // The last path segment comes back decoded, and the file is resolved directly inside the
        // attachment folder.
        val file = File(FileHelper.getAttachmentFolder(), uri.lastPathSegment)
        if (!file.exists()) {
            if (App.isDebug) Logger.log(logTag, "File ${file.absolutePath} not found")
            throw FileNotFoundException(uri.path)
        }
        // The requested mode is not consulted, and the descriptor is always opened read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        if (App.isDebug) Logger.log(logTag, "Get query for uri: $uri")
        if (Uri.decode(uri.toString()).contains("../")) {
            throw SecurityException("$uri is not allowed!")
        }
        // Only the last path segment selects the file, and a missing file yields a null cursor
        // rather than an exception.
        val file = File(FileHelper.getAttachmentFolder(), uri.lastPathSegment)
        if (!file.exists()) {
            if (App.isDebug) Logger.log(logTag, "File ${file.absolutePath} not found")
            return null
        }
        val fileName = file.name
        val mime = MimeHelper.getMime(file.name)
        val fileDate = file.lastModified()
        if (App.isDebug) Logger.log(logTag, "fileName: $fileName, mime: $mime, fileDate: $fileDate")

        // Without a projection the cursor has DISPLAY_NAME and SIZE columns. With one, every
        // requested column is kept, and the cursor holds exactly one row.
        return MatrixCursor(projection ?: arrayOf(
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
        )).also {
            val builder = it.newRow()

            // Column names are compared ignoring case. A requested column not listed below is left
            // without a value in the row.
            for (column in it.columnNames)
                when {
                    column.equals(OpenableColumns.DISPLAY_NAME, true) -> {
                        if (App.isDebug) Logger.log(logTag, "Projection is : DISPLAY_NAME. Return $fileName")
                        builder.add(column, fileName)
                    }

                    column.equals(OpenableColumns.SIZE, true) -> {
                        if (App.isDebug) Logger.log(logTag, "Projection is : SIZE. Return ${file.length()}")
                        builder.add(column, file.length())
                    }

                    column.equals(MediaStore.Files.FileColumns.MIME_TYPE, true) -> {
                        if (App.isDebug) Logger.log(logTag, "Projection is : MIME_TYPE. Return $mime")
                        builder.add(column, mime)
                    }

                    // DATE_ADDED and DATE_MODIFIED both report lastModified in seconds, since
                    // the creation time is not read.
                    column.equals(MediaStore.Files.FileColumns.DATE_ADDED, true) -> {
                        if (App.isDebug) Logger.log(logTag, "Projection is : DATE_ADDED. Return $fileDate")
                        // Integer division drops the milliseconds, so 5999 ms becomes 5.
                        builder.add(column, fileDate / 1000)
                    }

                    column.equals(MediaStore.Files.FileColumns.DATE_MODIFIED, true) -> {
                        if (App.isDebug) Logger.log(logTag, "Projection is : DATE_MODIFIED. Return $fileDate")
                        builder.add(column, fileDate / 1000)
                    }
                }
        }
    }

    //NOT USED BUT REQUIRED
    override fun onCreate(): Boolean {
        return true
    }

    /**
     * Writes are not supported: insert returns no URI, and update and delete below report zero
     * affected rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

}
