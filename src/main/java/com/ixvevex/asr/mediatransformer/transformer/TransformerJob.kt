package com.ixvevex.asr.mediatransformer.transformer

import com.ixvevex.asr.mediatransformer.SourceAudioInfo
import java.io.File

/** One request to the media transformer: its id, the file to read and how often it was tried. */
data class TransformRequest(val id: String, val inputFile: File, val retries: Int)

/** A job of MediaTransformerService: the recording, the request and the part to keep. */
data class TransformerJob(val sourceAudioInfo: SourceAudioInfo, val request: TransformRequest, val trimInfo: TrimInfo)

/** What MediaTransformerService tells its observers: a job's recording and the state it reached. */
data class TransformerEvent(val sourceAudioInfo: SourceAudioInfo, val state: TransformerState)

/** The file a transform wrote, its MIME type and extension, and the folder it belongs in (null: the source's). */
data class TransformResult(val file: File, val mime: String, val extension: String, val directory: String?)

/** The states of one transform, each with its request id. */
sealed class TransformerState(val requestId: String) {
    class Queued(requestId: String, val inputFile: File) : TransformerState(requestId)
    class Started(requestId: String) : TransformerState(requestId)
    class Progress(requestId: String, val progress: Int) : TransformerState(requestId)
    class Finished(requestId: String, val result: TransformResult) : TransformerState(requestId)
    class Failed(val audioRequestId: String, val exception: Exception, val inputFile: File, val retries: Int, val tempFile: File? = null) : TransformerState(audioRequestId)
    class Cancelled(requestId: String, val format: String, val tempFile: File?) : TransformerState(requestId)

    override fun toString() = "${javaClass.simpleName}($requestId)"
}
