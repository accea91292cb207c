/*
 * Serializable request body that pairs a package name with a list of SHA strings.
 */
package com.ixvevex.asr.integrity.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SHACheckRequest(
    @SerialName("packageName") val packageName: String,
    @SerialName("shas") val shas: List<String>
)
