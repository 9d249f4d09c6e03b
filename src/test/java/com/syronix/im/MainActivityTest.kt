/*
 * Runs MainActivity under Robolectric and drives the remote-push channel as Dart would, through
 * call and the messenger's handlers map and invoked log. SettingsApp serves push settings through
 * Resources, keyed by name. register sets the device maker and the settings before it launches a
 * fresh activity. The tests cover binding until clean-up, the choice of provider and its error
 * texts, the thirty-second timeout, keeping the token, and how the fields of a tapped notification
 * are merged and handed over once.
 */
package com.syronix.im

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.SystemClock
import com.huawei.hms.aaid.HmsInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

/** The app with push settings in its resources, as the build makes them from android/push.properties. */
class SettingsApp : Application() {
    override fun getResources(): Resources = super.getResources().let { base ->
        object : Resources(base.assets, base.displayMetrics, base.configuration) {
            // Maps "syronix_push_<key>" to the key's 1-based position in settings, or 0 when the
            // key is absent. For example, with settings {provider, hms_app_id},
            // syronix_push_hms_app_id gives 2.
            override fun getIdentifier(name: String, defType: String?, defPackage: String?) =
                settings.keys.indexOf(name.removePrefix("syronix_push_")) + 1

            // An id up to settings.size returns the value at that position, so id 2 above gives
            // the hms_app_id value. Larger ids fall through to the real resources.
            override fun getString(id: Int) = if (id > settings.size) super.getString(id) else settings.values.elementAt(id - 1)
        }
    }

    companion object {
        /**
         * This is static across tests, so a test that does not set it sees whatever an earlier
         * test left.
         */
        var settings = mapOf<String, String>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = SettingsApp::class)
class MainActivityTest {
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * The messenger of the engine that MainActivity configured in onCreate. The channel's handler
     * and the invoked log both live on it.
     */
    private val ActivityController<MainActivity>.dart get() = get().flutterEngine!!.dartExecutor.binaryMessenger

    private fun push(vararg extras: Pair<String, String>) = Intent().apply { extras.forEach { putExtra(it.first, it.second) } }

    /**
     * Returns the register reply: a map on success, or a "code: message" string on error.
     */
    private fun register(manufacturer: String, vararg settings: Pair<String, String>): Any? {
        ShadowBuild.setManufacturer(manufacturer)
        SettingsApp.settings = settings.toMap()
        return call(launch().dart, "register")
    }

    @Test
    fun bindsThePushChannelUntilCleanUp() {
        val activity = launch()
        val dart = activity.dart
        assertEquals(null, call(dart, "clearAccount"))
        assertEquals("notImplemented", call(dart, "subscribe"))
        activity.destroy()
        // Destroying the activity runs engine clean-up, which must have removed the channel's
        // handler.
        assertFalse("syronix.im/remote_push" in dart.handlers)
    }

    @Test
    fun registerKeepsTheTokenAndSendsItToDart() {
        SettingsApp.settings = mapOf("fcm_app_id" to "1:42:android:ab", "fcm_api_key" to "key", "fcm_sender_id" to "42", "fcm_project_id" to "im")
        val dart = launch().dart
        val reply = call(dart, "register")
        // The token in the reply must equal the one stored under key fcm.
        val token = RuntimeEnvironment.getApplication().getSharedPreferences("syronix_remote_push", Context.MODE_PRIVATE).getString("fcm", null)
        assertEquals(mapOf("provider" to "fcm", "token" to token), reply)
        assertEquals(Triple("syronix.im/remote_push", "token", reply), dart.invoked.single())
    }

    @Test
    fun registerPicksTheProviderOrSaysWhatIsMissing() {
        // An explicit provider wins over the maker, so HONOR with provider=hms gives hms. Without
        // one, a maker containing HONOR gives honor even alongside HUAWEI, and HUAWEI alone gives
        // hms.
        val picked = listOf(register("HONOR", "provider" to "hms", "hms_app_id" to "1"), register("HUAWEI HONOR", "honor_app_id" to "1"), register("HUAWEI", "hms_app_id" to "1"))
        assertEquals(listOf("hms", "honor", "hms"), picked.map { (it as Map<*, *>)["provider"] })
        // A Google device with no provider falls to fcm, and the error names the fcm keys that are
        // missing.
        assertEquals("not_configured: android/push.properties 缺少 fcm_api_key、fcm_project_id（provider=fcm）", register("Google", "fcm_app_id" to "1", "fcm_sender_id" to "2"))
        assertEquals("channel_not_installed: 设备品牌 google 与已配置通道不匹配（provider=jpush）", register("Google", "provider" to "jpush"))
    }

    @Test
    fun registerTimesOutAfterThirtySeconds() {
        val start = SystemClock.uptimeMillis()
        // Holding the companion's lock, which the synchronized getInstance also takes, keeps the
        // HMS token from arriving. call idles the main looper 100 ms per pass, so the timeout
        // lands within 30000 to 30100 ms of uptime.
        synchronized(HmsInstanceId) { assertEquals("registration_timeout: provider=hms", register("HUAWEI", "hms_app_id" to "1")) }
        assertTrue(SystemClock.uptimeMillis() - start in 30_000..30_100)
    }

    @Test
    fun aTapReachesDartOnceWithDataOverPushDataOverExtras() {
        // The fields arrive three ways: plain extras, syronix_push_data JSON, and data JSON.
        val activity = launch(push("recipient_uid" to "7", "conv_id" to "extra", "type" to "extra", "source_id" to "extra",
            "syronix_push_data" to """{"conv_id":"push","type":"push"}""", "data" to """{"conv_id":"data"}"""))
        // An intent without recipient_uid must not add a second notification.
        activity.newIntent(push("conv_id" to "8"))
        // The merge takes conv_id from data, type from syronix_push_data, and recipient_uid and
        // source_id from the extras.
        val fields = mapOf("recipient_uid" to "7", "conv_id" to "data", "type" to "push", "source_id" to "extra")
        assertEquals(Triple("syronix.im/remote_push", "notification", fields), activity.dart.invoked.single())
        // takeNotification hands over the pending fields once and returns null afterwards.
        assertEquals(fields, call(activity.dart, "takeNotification"))
        assertEquals(null, call(activity.dart, "takeNotification"))
        // Unparseable data JSON is dropped, which leaves only the extras.
        activity.newIntent(push("recipient_uid" to "8", "data" to "{bad"))
        assertEquals(mapOf("recipient_uid" to "8"), activity.dart.invoked.last().third)
        // clearAccount must also discard the notification still pending from the intent above.
        call(activity.dart, "clearAccount")
        assertEquals(null, call(activity.dart, "takeNotification"))
    }
}
