/*
 * Serializable response holding the "added" and "updated" counts returned after registering
 * topics.
 */
package com.ixvevex.asr.messaging.push.firebase.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FirebaseRegisterTopicsResponse(
    @SerialName("added") val added: Int, @SerialName("updated") val updated: Int
)
