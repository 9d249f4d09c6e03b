/*
 * Forwards each FCM message's data map, and each new token labelled "fcm", from this service to
 * RemotePushBridge.
 */
package com.syronix.im.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class PushMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) = RemotePushBridge.deliver(this, message.data)

    override fun onNewToken(token: String) = RemotePushBridge.token(this, "fcm", token)
}
