package com.ixvevex.cloud2.client.openai

import androidx.annotation.Keep

/** The transcription models the Whisper config can name. */
@Keep
enum class WhisperModels(val id: String) {
    WHISPER_1("whisper-1")
}
