/*
 * FileProvider subclass with no added behavior and an empty companion object.
 */
package com.ixvevex.asr.mediatransformer.provider

import androidx.core.content.FileProvider

class ShareTrimmedFileProvider : FileProvider() {

    companion object {

    }
}
