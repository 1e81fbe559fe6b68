/*
 * STAND-IN for Firebase Cloud Messaging, which cannot run on this machine (no Google services).
 * It keeps the one call the app makes: the device's push token. The token is a random id made once
 * per process, as a real token is one id per installation.
 */
package com.google.firebase.messaging

import java.util.UUID

class FirebaseMessaging private constructor() {

    private val token: String = "stub-fcm-" + UUID.randomUUID().toString().replace("-", "")

    /** The device's push token. */
    fun fetchToken(): String = token

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        fun getInstance(): FirebaseMessaging = shared
    }
}
