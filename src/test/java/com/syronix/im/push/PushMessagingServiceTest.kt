/*
 * Feeds FCM messages and tokens straight into PushMessagingService under Robolectric. It then
 * checks the notification manager's posted list and the syronix_remote_push preferences.
 */
package com.syronix.im.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessagingServiceTest {
    private val service = Robolectric.setupService(PushMessagingService::class.java)
    /**
     * This is a getter, so each read fetches the list as it stands at that moment.
     */
    private val notifications get() = shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun aCallPushShowsThenRemovesTheIncomingCall() {
        service.onMessageReceived(RemoteMessage(mapOf("type" to "chat.message", "from_name" to "李雷")))
        // A chat message posts nothing. Only call.invite posts, and call.end with the same call_id
        // must remove it again.
        assertEquals(0, notifications.size)
        service.onMessageReceived(RemoteMessage(mapOf("type" to "call.invite", "call_id" to "c1", "from_name" to "李雷", "from_uid" to "7")))
        assertEquals("李雷", notifications.single().extras.getString(Notification.EXTRA_TITLE))
        service.onMessageReceived(RemoteMessage(mapOf("type" to "call.end", "call_id" to "c1")))
        assertEquals(0, notifications.size)
    }

    @Test
    fun aNewTokenIsKeptUnlessBlank() {
        val tokens = service.getSharedPreferences("syronix_remote_push", Context.MODE_PRIVATE)
        // A blank token must leave the fcm entry unset, while the first non-blank token is stored.
        service.onNewToken(" ")
        assertEquals(null, tokens.getString("fcm", null))
        service.onNewToken("t1")
        assertEquals("t1", tokens.getString("fcm", null))
    }
}
