/*
 * Writes a Uri as its string form and reads strings back with Uri.parse.
 */
package com.ixvevex.cloud2.model

import android.net.Uri

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class UriMoshiAdapter {
    @FromJson
    fun fromJson(uri: String): Uri = Uri.parse(uri)

    @ToJson
    fun toJson(uri: Uri): String = uri.toString()
}
