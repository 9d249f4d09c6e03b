/*
 * Connects the device's push services (Firebase Messaging, Huawei HMS, Honor Push) to Flutter
 * through one method channel. bind installs the Dart-facing handler; its register call picks a
 * provider, asks that SDK for a token and answers the Dart result exactly once, while token stores
 * the value and forwards it to Dart. capture reads notification fields from a launch intent and
 * keeps them in pendingNotification until Dart collects them with takeNotification, so a tap that
 * arrives before bind is not lost. deliver turns call-related data messages into call
 * notifications.
 */
package com.syronix.im.push

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.hihonor.push.sdk.HonorPushCallback
import com.hihonor.push.sdk.HonorPushClient
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.push.HmsMessaging
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object RemotePushBridge {
    /**
     * Replies, channel calls and the registration timeout are all posted here, so SDK callbacks
     * and the HMS worker thread never touch the channel or the result off the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    private var channel: MethodChannel? = null
    /**
     * Holds only the latest captured notification: a later capture replaces it, and
     * takeNotification or clearAccount empties it.
     */
    private var pendingNotification: Map<String, String>? = null

    fun bind(engine: FlutterEngine, context: Context) {
        val appContext = context.applicationContext
        val methodChannel = MethodChannel(engine.dartExecutor.binaryMessenger, "syronix.im/remote_push")
        channel = methodChannel
        methodChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "register" -> register(appContext, result)
                "takeNotification" -> {
                    // Returning and then clearing hands each captured notification to Dart at most
                    // once; a second call gets null.
                    result.success(pendingNotification)
                    pendingNotification = null
                }
                "clearAccount" -> {
                    pendingNotification = null
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    fun unbind() { channel?.setMethodCallHandler(null); channel = null }

    /**
     * Each provider keeps its own last token under its name in the preferences file; with no bound
     * channel the token is only stored.
     */
    fun token(context: Context, provider: String, value: String) {
        if (value.isBlank()) return
        context.getSharedPreferences("syronix_remote_push", Context.MODE_PRIVATE).edit().putString(provider, value).apply()
        main.post { channel?.invokeMethod("token", mapOf("provider" to provider, "token" to value)) }
    }

    fun deliver(context: Context, data: Map<String, String>) {
        // Only call.invite and call.end are acted on, and other types are ignored; a missing or
        // non-numeric from_uid becomes 0L.
        when (data["type"]) {
            "call.invite" -> CallNotifier.showIncoming(context, data["call_id"].orEmpty(), data["from_name"].orEmpty(), data["from_uid"]?.toLongOrNull() ?: 0L)
            "call.end" -> CallNotifier.cancel(context)
        }
    }

    fun capture(intent: Intent?) {
        val keys = listOf("recipient_uid", "conv_id", "type", "source_id", "approval_id", "notice_id", "call_id", "from_uid", "from_name")
        val data = mutableMapOf<String, String>()
        // Any extra type is kept through toString, so a numeric uid extra arrives as a string.
        keys.forEach { key -> intent?.extras?.get(key)?.let { data[key] = it.toString() } }
        // The JSON payloads are read after the extras, so their values override extras with the
        // same key. "data" is read last and wins over "syronix_push_data". Malformed JSON is
        // ignored.
        listOf("syronix_push_data", "data").forEach { key ->
            val raw = intent?.getStringExtra(key) ?: return@forEach
            try {
                val json = JSONObject(raw)
                keys.forEach { if (json.has(it)) data[it] = json.optString(it) }
            } catch (_: Exception) {
            }
        }
        // Without a non-blank recipient_uid, nothing is stored or sent.
        if (data["recipient_uid"].isNullOrBlank()) return
        pendingNotification = data
        channel?.invokeMethod("notification", data)
    }

    private fun register(context: Context, result: MethodChannel.Result) {
        val manufacturer = Build.MANUFACTURER.lowercase()
        // A configured provider wins. Otherwise the manufacturer decides, with honor checked
        // first: "HONOR" gives honor, "HUAWEI" gives hms and "Xiaomi" gives fcm.
        val provider = context.config("provider").ifBlank {
            when {
                manufacturer.contains("honor") -> "honor"
                manufacturer.contains("huawei") -> "hms"
                else -> "fcm"
            }
        }
        // The result is answered only once: by success, failure or the timeout, whichever comes first.
        val settled = AtomicBoolean(false)
        // The provider is appended to every error. For example, code hms_registration with message
        // "HMS getToken 失败" becomes "HMS getToken 失败（provider=hms）", and a blank message becomes
        // just "provider=hms".
        fun fail(code: String, message: String = "") {
            val suffix = "provider=$provider"
            main.post {
                if (settled.compareAndSet(false, true)) result.error(code, if (message.isBlank()) suffix else "$message（$suffix）", null)
            }
        }
        fun notConfigured() {
            val missing = context.missingKeys(provider)
            val message = if (missing.isEmpty()) "android/push.properties 未填写 provider 对应的应用标识"
            else "android/push.properties 缺少 ${missing.joinToString("、")}"
            fail("not_configured", message)
        }
        // A blank token is reported as empty_token instead of success. The token is saved through
        // token before Dart receives the result map.
        fun succeed(value: String) {
            if (value.isBlank()) return fail("empty_token")
            main.post {
                if (settled.compareAndSet(false, true)) {
                    token(context, provider, value)
                    result.success(mapOf("provider" to provider, "token" to value))
                }
            }
        }
        // This is never cancelled. Once success or failure has settled the result, the
        // compareAndSet makes the timeout a no-op.
        main.postDelayed({ fail("registration_timeout") }, 30_000)
        try {
            when (provider) {
                "fcm" -> {
                    if (context.missingKeys(provider).isNotEmpty()) return notConfigured()
                    // Firebase is only initialised from the syronix_push_fcm_* strings when no
                    // Firebase app exists yet, so an already initialised app is reused.
                    if (FirebaseApp.getApps(context).isEmpty()) {
                        FirebaseApp.initializeApp(context, FirebaseOptions.Builder()
                            .setApplicationId(context.config("fcm_app_id"))
                            .setApiKey(context.config("fcm_api_key"))
                            .setGcmSenderId(context.config("fcm_sender_id"))
                            .setProjectId(context.config("fcm_project_id")).build())
                    }
                    FirebaseMessaging.getInstance().isAutoInitEnabled = true
                    FirebaseMessaging.getInstance().token
                        .addOnSuccessListener(::succeed)
                        .addOnFailureListener { fail("fcm_registration", "FirebaseMessaging 获取 token 失败") }
                }
                "hms" -> {
                    if (context.missingKeys(provider).isNotEmpty()) return notConfigured()
                    // The HMS token is fetched on a separate thread; an exception there becomes
                    // hms_registration.
                    Thread {
                        try {
                            val instance = HmsMessaging.getInstance(context)
                            instance.isAutoInitEnabled = true
                            instance.turnOnPush()
                            succeed(HmsInstanceId.getInstance(context).getToken(context.config("hms_app_id"), "HCM"))
                        } catch (_: Exception) { fail("hms_registration", "HMS getToken 失败") }
                    }.start()
                }
                "honor" -> {
                    if (context.missingKeys(provider).isNotEmpty()) return notConfigured()
                    HonorPushClient.getInstance().init(context, false)
                    HonorPushClient.getInstance().getPushToken(object : HonorPushCallback<String> {
                        override fun onSuccess(value: String) = succeed(value)
                        override fun onFailure(code: Int, message: String?) = fail("honor_registration", "HonorPush 错误码 $code ${message ?: ""}".trim())
                    })
                }
                else -> fail("channel_not_installed", "设备品牌 $manufacturer 与已配置通道不匹配")
            }
        } catch (error: Exception) { fail("sdk_registration", "${error.javaClass.simpleName}: ${error.message ?: ""}".trim()) }
    }

    private fun Context.config(key: String): String {
        // Looks up the string resource named syronix_push_ plus the key, so hms_app_id reads
        // syronix_push_hms_app_id; an absent resource gives an empty string.
        val id = resources.getIdentifier("syronix_push_$key", "string", packageName)
        return if (id == 0) "" else getString(id)
    }

    /**
     * An unrecognised provider requires no keys.
     */
    private fun Context.requiredKeys(provider: String): List<String> = when (provider) {
        "fcm" -> listOf("fcm_app_id", "fcm_api_key", "fcm_sender_id", "fcm_project_id")
        "hms" -> listOf("hms_app_id")
        "honor" -> listOf("honor_app_id")
        else -> emptyList()
    }

    /**
     * A key counts as missing when its resource is absent or blank.
     */
    private fun Context.missingKeys(provider: String): List<String> = requiredKeys(provider).filter { config(it).isBlank() }
}
