/*
 * Posts and cancels a single high-importance incoming-call notification. showIncoming creates the
 * channel, builds a launcher intent that carries the call's fields, and posts it under the fixed
 * ID, so a later call replaces an earlier one. cancel removes whatever is under that same ID,
 * whichever call it belongs to.
 */
package com.syronix.im.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object CallNotifier {
    private const val CHANNEL = "syronix_call"
    private const val ID = 1

    fun showIncoming(context: Context, callId: String, fromName: String, fromUid: Long) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Creating a channel whose id already exists does not add a second one, so this runs on
        // every call.
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "来电", NotificationManager.IMPORTANCE_HIGH))
        // Opens the app's launch activity with the call's fields.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
            .putExtra("call_id", callId).putExtra("from_name", fromName).putExtra("from_uid", fromUid)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with the newest call's fields.
        val open = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The same PendingIntent serves both the tap and the full-screen launch.
        manager.notify(ID, Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(fromName)
            .setContentText("邀请你通话")
            .setCategory(Notification.CATEGORY_CALL)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .build())
    }

    fun cancel(context: Context) = context.getSystemService(NotificationManager::class.java)!!.cancel(ID)
}
