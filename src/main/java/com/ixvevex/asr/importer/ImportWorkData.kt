package com.ixvevex.asr.importer

import android.net.Uri

/** What an import worker is given to import: a file, a folder or a picked folder tree. */
data class ImportSource(val uri: Uri, val isTreeUri: Boolean, val isFolder: Boolean)

/** An import job: its source, whether the source is deleted afterwards and whether it is copied into the recordings folder. */
data class ImportWorkData(val source: ImportSource, val deleteAfterImport: Boolean, val copySourceToRecordingFolder: Boolean)
