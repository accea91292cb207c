package com.ixvevex.cloud2.model

import android.webkit.MimeTypeMap

/** The file extension a mime type stands for, as the system's mime table gives it. */
object MimeTypes {
    fun extensionFor(mime: String): String? = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)
}
