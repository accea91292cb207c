package com.ixvevex.asr.mediatransformer.transformer

import com.ixvevex.ffmpeg.FFmpegCallback
import com.ixvevex.ffmpeg.FFmpegRunner
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

/**
 * A recording decoded for the waveform: its file, its length and the loudness (0..1) of each
 * 10 ms, read through the app's FFmpeg runner as 8 kHz mono PCM.
 */
class SoundFile private constructor(val file: File, val durationMillis: Int, private val gains: FloatArray) {

    /** The loudness at a time; 0 past the end. */
    fun gainAt(millis: Int): Float = gains.getOrElse(millis / FRAME_MS) { 0f }

    companion object {
        private const val RATE = 8000
        private const val FRAME_MS = 10

        @Throws(IOException::class)
        fun create(file: File, cacheDir: File): SoundFile {
            val pcm = File.createTempFile("waveform", ".pcm", cacheDir)
            try {
                val silent = object : FFmpegCallback {
                    override fun onStart() {}
                    override fun onRunning() {}
                    override fun onProgress(message: String) {}
                    override fun onFailure(message: String) {}
                    override fun onComplete(success: Boolean) {}
                }
                if (!FFmpegRunner.getInstance(null).run(arrayOf("-y", "-i", file.path, "-ac", "1", "-ar", "$RATE", "-f", "s16le", pcm.path), silent)) {
                    throw IOException("Cannot decode ${file.name}")
                }
                val samples = ByteBuffer.wrap(pcm.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                val perFrame = RATE * FRAME_MS / 1000
                val gains = FloatArray((samples.remaining() + perFrame - 1) / perFrame)
                for (i in gains.indices) {
                    var sum = 0.0
                    val end = minOf(samples.limit(), (i + 1) * perFrame)
                    for (s in i * perFrame until end) sum += samples[s].toDouble() * samples[s]
                    gains[i] = (sqrt(sum / (end - i * perFrame)) / Short.MAX_VALUE).toFloat()
                }
                val peak = gains.maxOrNull()?.takeIf { it > 0 } ?: 1f
                for (i in gains.indices) gains[i] /= peak
                return SoundFile(file, (samples.limit() * 1000L / RATE).toInt(), gains)
            } finally {
                pcm.delete()
            }
        }
    }
}
