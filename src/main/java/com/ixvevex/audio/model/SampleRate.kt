/*
 * Lists the supported audio sample rates as enum entries holding their rate in Hz. It converts
 * between those entries, plain integers and display text.
 */
package com.ixvevex.audio.model

import androidx.annotation.Keep

@Keep
@Suppress("EnumEntryName")
enum class SampleRate(val value: Int){
    SAMPLE_RATE_48000(48_000),
    SAMPLE_RATE_44100(44_100),//used if others are not available
    SAMPLE_RATE_32000(32_000),
    SAMPLE_RATE_24000(24_000),
    SAMPLE_RATE_22050(22_050),
    SAMPLE_RATE_16000(16_000),
    SAMPLE_RATE_12000(12_000),
    SAMPLE_RATE_11025(11_025),
    SAMPLE_RATE_8000(8_000),
    ;

    fun stringValue() = value.toString()
    fun stringValueWithHz(): String {
        // Most rates are cut to whole kHz, so 22050 shows as "22 kHz" and 11025 as "11 kHz". The
        // branches mix Int and Double, and each prints in its own form, so only 44100 shows a
        // decimal, as "44.1 kHz".
        val khz = when (this) {
            SAMPLE_RATE_8000 -> 8
            SAMPLE_RATE_11025 -> 11
            SAMPLE_RATE_12000 -> 12
            SAMPLE_RATE_16000 -> 16
            SAMPLE_RATE_22050 -> 22
            SAMPLE_RATE_24000 -> 24
            SAMPLE_RATE_32000 -> 32
            SAMPLE_RATE_44100 -> 44.1
            SAMPLE_RATE_48000 -> 48
        }
        return "$khz kHz"
    }

    companion object {
        private val map = values().associateBy(SampleRate::value)
        /**
         * An unlisted rate such as 96000 falls back to SAMPLE_RATE_44100 instead of failing.
         */
        fun fromValue(value: Int) = map[value] ?: SAMPLE_RATE_44100 //default

        const val BUNDLE_KEY="sampleRate"
    }


    /**
     * Plain Int mappings for each direction; fromValue inherits the 44100 fallback for unknown
     * rates.
     */
    object ValueConverter {
        fun toValue(sr: SampleRate): Int {
            return sr.value
        }

        fun fromValue(value: Int): SampleRate {
            return SampleRate.fromValue(value)
        }
    }
}
