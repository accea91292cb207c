package com.ixvevex.asr.mediatransformer

import android.net.Uri

/** The recording an editing job starts from: its row in the recordings, its file name and where it is. */
data class SourceAudioInfo(val recordingId: Long, val displayName: String, val uri: Uri)
