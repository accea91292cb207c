/*
 * Lists the SSL and TLS protocol choices, each with its string value.
 */
package com.ixvevex.cloud2.client.ftp.connector

import androidx.annotation.Keep

@Keep
enum class SSLProtocol(val value: String) {
    SSL("SSL"), TLS("TLS")
}
