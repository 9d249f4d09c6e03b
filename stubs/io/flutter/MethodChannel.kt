// Stand-in for Flutter's method channels: through the messenger a caller plays the Dart side.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** What the Android side invoked, as (channel, method, arguments). */
    val invoked = ArrayList<Triple<String, String, Any?>>()

    /** Calls [method] on [channel] as Dart would. */
    fun call(channel: String, method: String, result: MethodChannel.Result) =
        handlers[channel]?.onMethodCall(MethodCall(method), result) ?: result.notImplemented()
}

class MethodCall(val method: String)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.invoked += Triple(name, method, arguments)
    }
}
