// Stand-in for Firebase Cloud Messaging's service (Firebase is not served here, and the push service
// is not rebuilt). The push service's part, issuing a token or delivering a message, is a call to
// onNewToken / onMessageReceived, as it would make it.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Unlike Firebase's service, an incoming intent reaches neither callback here; only direct calls
 * do.
 */
abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}
    override fun onBind(intent: Intent?): IBinder? = null
}
