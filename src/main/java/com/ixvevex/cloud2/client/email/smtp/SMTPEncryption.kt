/*
 * Lists the SMTP encryption modes, each with a label for display.
 */
package com.ixvevex.cloud2.client.email.smtp

import androidx.annotation.Keep

@Keep
enum class SMTPEncryption(val displayName: String) {
    PLAIN("PLAIN"), STARTTSL("STARTTSL"), SSL_TLS("SSL/TLS");
}
