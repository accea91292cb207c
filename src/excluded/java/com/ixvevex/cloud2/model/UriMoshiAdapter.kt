/*
 * Writes a Uri as its string form and reads strings back with Uri.parse.
 */
package com.ixvevex.cloud2.model

import android.net.Uri

import unnamed.kk1
import unnamed.ob5

class UriMoshiAdapter {
    @kk1
    fun fromJson(uri: String): Uri = Uri.parse(uri)

    @ob5
    fun toJson(uri: Uri): String = uri.toString()
}
