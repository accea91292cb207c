package com.ixvevex.asr.storage

import android.content.Context
import com.ixvevex.asr.AppHelper
import java.io.File

object StorageUtils {
    /** Where imported recordings go: the recordings folder. */
    @JvmStatic
    fun getStorage(context: Context): File = AppHelper.getRecordingDirectory()
}
