package com.ixvevex.asr.billing.bridge

import android.content.Context

/** The application context, set once at start by BillingInitializer. */
object ApplicationContextHolder {
    var context: Context? = null
}
