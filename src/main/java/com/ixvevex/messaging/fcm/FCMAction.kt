package com.ixvevex.messaging.fcm

/** What a promo-notification request to Firebase Messaging asked for. */
enum class FCMAction { REGISTRATION, UNREGISTRATION }
