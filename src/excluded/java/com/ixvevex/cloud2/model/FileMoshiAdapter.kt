/*
 * Maps File to and from a JSON path string; writing uses the absolute path, so relative paths come
 * back absolute.
 */
package com.ixvevex.cloud2.model

import java.io.File

import unnamed.FromJson
import unnamed.ToJson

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
