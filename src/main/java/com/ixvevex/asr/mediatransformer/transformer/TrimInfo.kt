package com.ixvevex.asr.mediatransformer.transformer

/** The part of a recording to keep, in ms. */
data class TrimInfo(val startTimeMs: Long, val endTimeMs: Long) {
    val difference: Long get() = endTimeMs - startTimeMs
    val duration: Long get() = difference

    /** At least the trimmer's minimum of 5 seconds. */
    val isLongEnough: Boolean get() = duration >= MINIMUM_MS

    companion object {
        const val MINIMUM_MS = 5_000L
    }
}
