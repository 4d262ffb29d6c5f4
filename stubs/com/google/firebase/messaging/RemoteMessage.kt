// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push message's data payload.
package com.google.firebase.messaging

/**
 * Only the data payload is kept, with no notification, sender or message id.
 */
class RemoteMessage(val data: Map<String, String>)
