/*
 * Stand-in: the OpenAI's Whisper transcription client of the cloud services. OpenAI's Whisper transcription can't be had here (its service and sign-in
 * are outside this machine), so nothing is uploaded: each upload reports failure and stays queued,
 * and delete does nothing.
 */
package com.ixvevex.cloud2.client

import android.content.Context
import com.ixvevex.cloud2.config.OpenAiWhisperConfig
import com.ixvevex.cloud2.model.CloudItem

class OpenAiWhisperCloudClient(private val context: Context, private val config: OpenAiWhisperConfig) : CloudClient {
    override fun upload(item: CloudItem): Boolean = false

    override fun delete(fileName: String) {
    }
}
