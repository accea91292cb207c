/*
 * Maps File to and from a JSON path string; writing uses the absolute path, so relative paths come
 * back absolute.
 */
package com.ixvevex.cloud2.model

import java.io.File

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class FileMoshiAdapter {
    @FromJson
    fun fromJson(file: String): File {
        return File(file)
    }

    @ToJson
    fun toJson(file: File): String {
        return file.absolutePath
    }
}
