package com.ixvevex.asr.mediatransformer.transformer

/** The part of a recording to keep, in ms. */
data class TrimInfo(val startTimeMs: Long, val endTimeMs: Long)
