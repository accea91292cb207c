package com.ixvevex.asr.mediatransformer.transformer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import com.ixvevex.audioconverter.ProgressParser
import com.ixvevex.ffmpeg.FFmpegCallback
import com.ixvevex.ffmpeg.FFmpegRunner
import java.io.File
import java.util.Locale

/**
 * Stand-in for the app's media3-transformer wrapper (media3-transformer isn't served): trims the
 * request's input to the TrimInfo range with the ffmpeg program (through the FFmpeg wrapper
 * stand-in), keeping the format, into a temporary file, and tells each state on the main thread.
 */
class MediaTransformer(private val context: Context) {
    private val main = Handler(Looper.getMainLooper())
    private var running: String? = null

    fun transform(request: TransformRequest, trimInfo: TrimInfo, onState: (TransformerState) -> Unit) {
        val extension = request.inputFile.extension.lowercase(Locale.ENGLISH)
        val output = File(context.cacheDir, "${request.id}.$extension")
        val parser = ProgressParser(trimInfo.endTimeMs - trimInfo.startTimeMs)
        running = request.id
        Thread {
            main.post { onState(TransformerState.Started(request.id)) }
            var error = ""
            val written = FFmpegRunner.getInstance(null).run(arrayOf("-y", "-i", request.inputFile.path, "-ss", seconds(trimInfo.startTimeMs),
                "-to", seconds(trimInfo.endTimeMs), "-c", "copy", output.path), object : FFmpegCallback {
                override fun onStart() {}
                override fun onRunning() {}
                override fun onProgress(message: String) {
                    if (message.contains("time=")) main.post { onState(TransformerState.Progress(request.id, parser.parse(message).percent)) }
                }
                override fun onFailure(message: String) { error = message }
                override fun onComplete(success: Boolean) {}
            })
            main.post {
                val cancelled = running != request.id
                running = null
                onState(when {
                    cancelled -> TransformerState.Cancelled(request.id, extension, output)
                    written -> TransformerState.Finished(request.id, TransformResult(output,
                        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "audio/*", extension, null))
                    else -> TransformerState.Failed(request.id, Exception(error), request.inputFile, request.retries, output)
                })
            }
        }.start()
    }

    fun cancel(requestId: String) {
        if (running == requestId) {
            running = null
            FFmpegRunner.getInstance(null).cancel()
        }
    }

    fun release() {
        running?.let { cancel(it) }
    }

    private fun seconds(millis: Long) = String.format(Locale.US, "%.3f", millis / 1000.0)
}
