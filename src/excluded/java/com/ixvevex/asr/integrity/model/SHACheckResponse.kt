/*
 * Serializable response body holding the list of SHACheckResult entries under "result".
 */
package com.ixvevex.asr.integrity.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import unnamed.SHACheckResult

@Serializable
data class SHACheckResponse(@SerialName("result") val result: List<SHACheckResult>)
