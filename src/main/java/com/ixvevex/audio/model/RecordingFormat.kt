package com.ixvevex.audio.model

import com.ixvevex.asr.AppSettings

/**
 * A format the app records in: the encoder that writes it and the name the settings show. The
 * RECORDING_FORMAT setting holds the encoder's name.
 */
class RecordingFormat private constructor(val encoder: Encoder, val displayName: String) {

    enum class Encoder {
        WAV, AAC, MP4, AMR, THREE_GP, MP3, FLAC, OGG;

        /** The file extension, as a recording's name gets it: the format's name in lower case, 3gp for THREE_GP. */
        val extension: String get() = if (this == THREE_GP) "3gp" else name.lowercase()
    }

    /** The bit rates a converter may pick, or null for a format whose bit rate follows from its sample rate. */
    fun bitRateArray(): Array<BitRate>? = when (encoder) {
        Encoder.WAV, Encoder.FLAC, Encoder.AMR, Encoder.THREE_GP -> null
        else -> BitRate.values()
    }

    fun sampleRateArray(): Array<SampleRate> =
        if (narrowBand) arrayOf(SampleRate.SAMPLE_RATE_8000) else SampleRate.values()

    fun defaultBitRate(): BitRate = BitRate.BIT_RATE_128000

    fun defaultSampleRate(): SampleRate =
        if (narrowBand) SampleRate.SAMPLE_RATE_8000 else SampleRate.SAMPLE_RATE_44100

    /** AMR, and 3GP, which ffmpeg writes with AMR-NB: 8 kHz only. */
    private val narrowBand get() = encoder == Encoder.AMR || encoder == Encoder.THREE_GP

    /** The format a new recording gets when none is set. */
    object DefaultFormat {
        fun type(): Encoder = Encoder.valueOf(AppSettings.DEFAULT_RECORDING_FORMAT)
    }

    companion object {
        private val formats = listOf(
            RecordingFormat(Encoder.WAV, "WAV"),
            RecordingFormat(Encoder.AAC, "AAC"),
            RecordingFormat(Encoder.MP4, "MP4"),
            RecordingFormat(Encoder.AMR, "AMR"),
            RecordingFormat(Encoder.THREE_GP, "3GP"),
            RecordingFormat(Encoder.MP3, "MP3"),
            RecordingFormat(Encoder.FLAC, "FLAC"),
            RecordingFormat(Encoder.OGG, "OGG")
        )

        /** The names the formats are shown by, in the order they are offered. */
        fun names(): Array<String> = formats.map { it.displayName }.toTypedArray()

        /** The format of an encoder or shown name, in any case; an unknown name gives the default format. */
        fun fromName(name: String?): RecordingFormat =
            formats.firstOrNull { it.encoder.name.equals(name, ignoreCase = true) || it.displayName.equals(name, ignoreCase = true) }
                ?: formats.first { it.encoder.name == AppSettings.DEFAULT_RECORDING_FORMAT }

        fun formats(): Array<RecordingFormat> = formats.toTypedArray()
    }

    fun bitRates(): List<BitRate>? = bitRateArray()?.toList()
    fun sampleRates(): List<SampleRate> = sampleRateArray().toList()
}
