package com.ixvevex.audio.model

import com.ixvevex.asr.AppSettings

/**
 * A format the app records in: the encoder that writes it and the name the settings show. The
 * RECORDING_FORMAT setting holds the encoder's name.
 */
class RecordingFormat private constructor(val encoder: Encoder, val displayName: String) {

    enum class Encoder { WAV, AAC, MP4, AMR, THREE_GP, MP3, FLAC, OGG }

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

        /** The format of an encoder name, in any case; an unknown name gives the default format. */
        fun fromName(name: String?): RecordingFormat =
            formats.firstOrNull { it.encoder.name.equals(name, ignoreCase = true) }
                ?: formats.first { it.encoder.name == AppSettings.DEFAULT_RECORDING_FORMAT }
    }
}
