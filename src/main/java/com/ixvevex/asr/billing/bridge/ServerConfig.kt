package com.ixvevex.asr.billing.bridge

import android.content.Context
import com.ixvevex.asr.AppSettings

/**
 * The maker's server that purchases are reported to: its address and the user's id there are settings.
 * get gives null while no address is set (and, when asked for a user id, while none is set).
 */
class ServerConfig(val purchaseUrl: String, val userId: String?) {
    companion object {
        const val PURCHASE_SERVER_URL = "PURCHASE_SERVER_URL"
        const val PURCHASE_SERVER_USER_ID = "PURCHASE_SERVER_USER_ID"

        fun get(context: Context, requireUserId: Boolean): ServerConfig? {
            val settings = AppSettings(context)
            val url = settings.getSettingString(PURCHASE_SERVER_URL, "")
            val userId = settings.getSettingString(PURCHASE_SERVER_USER_ID, null)
            if (url.isNullOrEmpty() || (requireUserId && userId.isNullOrEmpty())) {
                return null
            }
            return ServerConfig(url, userId)
        }
    }
}
