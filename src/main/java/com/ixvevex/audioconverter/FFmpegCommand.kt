package com.ixvevex.audioconverter

import com.ixvevex.audio.model.RecordingFormat
import java.util.Locale

/**
 * The ffmpeg arguments of one converter job: the selected range of the source, written in the
 * output file's format (which ffmpeg takes from its extension) at the chosen sample rate and,
 * where the format has one, bit rate.
 */
class FFmpegCommand private constructor(val arguments: Array<String>) {

    val commandLine: String get() = arguments.joinToString(" ")

    companion object {
        fun create(data: CuttingData): FFmpegCommand {
            val range = data.durationData
            val arguments = mutableListOf("-y", "-i", data.source.path, "-ss", seconds(range.startMillis), "-to", seconds(range.endMillis), "-vn")
            if (data.format.bitRateArray() != null && data.bitRate != null) {
                arguments += listOf("-b:a", "${data.bitRate.kValue()}k")
            }
            if (data.format.encoder == RecordingFormat.Encoder.OGG) {
                // ffmpeg's own Vorbis encoder (the served ffmpeg has no libvorbis) takes two channels only, and a
                // quality instead of a bit rate: kbps / 32, as 128 kbps is libvorbis' quality 4.
                arguments += listOf("-c:a", "vorbis", "-strict", "-2", "-ac", "2", "-q:a", "${(data.bitRate ?: data.format.defaultBitRate()).kValue() / 32.0}")
            }
            if (data.sampleRate != null) {
                arguments += listOf("-ar", data.sampleRate.value.toString())
            }
            arguments += data.destinationPath
            return FFmpegCommand(arguments.toTypedArray())
        }

        private fun seconds(millis: Long) = String.format(Locale.US, "%.3f", millis / 1000.0)
    }
}
