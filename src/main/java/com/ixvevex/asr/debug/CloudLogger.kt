package com.ixvevex.asr.debug

/** The cloud services' name for the app's debug log. */
class CloudLogger private constructor() {
    fun isEnabled(): Boolean = Logger.isEnabled()

    fun log(tag: String, message: String) = Logger.log(tag, message)

    companion object {
        private val instance = CloudLogger()

        fun getInstance() = instance
    }
}
