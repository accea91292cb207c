package com.ixvevex.messaging.fcm

/** The calls FCMAppCommandProvider answers, with the keys of their arguments and results. */
object FcmContract {
    fun methodProcessMessage() = "process-message"
    fun methodSaveToServer() = "save-to-server"
    fun arg() = "push-message"
    fun resultKey() = "result"
}
