package com.syronix.im

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start under Robolectric, its host here: see README. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun register() {
        val messenger = Robolectric.setupActivity(MainActivity::class.java).flutterEngine!!.dartExecutor.binaryMessenger
        println("register: ${call(messenger, "register")}")
        println("Dart 收到: ${messenger.invoked}")
    }
}

/** Calls [method] on the push channel as Dart would; the main looper runs 100 ms each 10 ms until the one reply. */
fun call(messenger: BinaryMessenger, method: String): Any? {
    val replies = ArrayList<Any?>()
    messenger.call("syronix.im/remote_push", method, object : MethodChannel.Result {
        override fun success(result: Any?) { replies += result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies += "$errorCode: $errorMessage" }
        override fun notImplemented() { replies += "notImplemented" }
    })
    while (replies.isEmpty()) {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
    shadowOf(Looper.getMainLooper()).idle()
    return replies.single()
}
