/*
 * Passes every intent that starts or reaches the activity to RemotePushBridge.capture, and ties
 * RemotePushBridge to the Flutter engine's life: it is bound with this activity when the engine is
 * configured and unbound at clean-up.
 */
package com.syronix.im

import android.content.Intent
import android.os.Bundle
import com.syronix.im.push.RemotePushBridge
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RemotePushBridge.capture(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The parameter is the new intent; the activity's stored intent would still be the old one
        // here.
        RemotePushBridge.capture(intent)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) = RemotePushBridge.bind(flutterEngine, this)

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) = RemotePushBridge.unbind()
}
