package com.ixvevex.asr.mediatransformer.service

import android.content.Context
import com.ixvevex.asr.AppHelper
import java.io.File

/** The recordings folder and the room left in it. */
class RecordingStorage(val directory: File) {
    val freeBytes: Long get() = directory.usableSpace

    override fun toString() = "RecordingStorage($directory, free $freeBytes)"

    companion object {
        fun of(context: Context) = RecordingStorage(AppHelper.getRecordingDirectory())
    }
}
