/*
 * Maps SMTPEncryption to and from its constant name in JSON; reading uses valueOf, so an unknown
 * or differently cased name throws IllegalArgumentException.
 */
package com.ixvevex.cloud2.model

import com.ixvevex.cloud2.client.email.smtp.SMTPEncryption

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class SMTPEncryptionMoshiAdapter {

    @FromJson
    fun fromJson(smtpEncryption: String): SMTPEncryption {
        return SMTPEncryption.valueOf(smtpEncryption)
    }

    @ToJson
    fun toJson(smtpEncryption: SMTPEncryption): String {
        return smtpEncryption.name
    }
}
