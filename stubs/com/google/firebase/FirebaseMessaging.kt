// Stand-in for Firebase Messaging, a push service that can't be had here: tokens are made at run time.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val app: FirebaseApp) {
    var isAutoInitEnabled = false

    val token: Task<String>
        get() = Task { "${app.options.gcmSenderId}:${UUID.randomUUID()}" }

    companion object {
        /** Throws, as the real one does, without a default app. */
        fun getInstance() = FirebaseMessaging(checkNotNull(FirebaseApp.apps.firstOrNull()) {
            "Default FirebaseApp is not initialized in this process"
        })
    }
}

/** The push hands the app's service, a subclass, its tokens and messages. */
open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?) = null
}

class RemoteMessage(val data: Map<String, String>)
