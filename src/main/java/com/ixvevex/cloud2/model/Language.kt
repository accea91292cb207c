package com.ixvevex.cloud2.model

/** A transcription language: its English name, its ISO code ("" for the default) and its own name. */
data class Language(val name: String, val code: String, val nativeName: String)
