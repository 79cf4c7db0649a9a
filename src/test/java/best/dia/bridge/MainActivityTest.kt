package best.dia.bridge

import android.Manifest
import android.content.Intent
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : BridgeTest() {

    @Before
    fun pointAtStandIn() {
        prefs().edit().putString("base_url", server.baseUrl).apply()
    }

    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun MainActivity.status() = findViewById<TextView>(R.id.tvStatus).text.toString()

    private fun MainActivity.click(id: Int) = findViewById<Button>(id).performClick()

    @Test
    fun opensWithoutToken() {
        val activity = launch()
        assertEquals("GlucoSync Bridge", activity.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("Передача сахара в glucosync.example", activity.findViewById<TextView>(R.id.tvSub).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<EditText>(R.id.etEmail).visibility)
        assertEquals("Подключить", activity.findViewById<Button>(R.id.btnStartSync).text.toString())
        assertEquals("Введите email, который указан при регистрации в GlucoSync.", activity.status())
        assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith(CrashReporter::class.java.name))
    }

    @Test
    fun connectsByEmailAndSendsTheNotificationReading() {
        listener = bindListener(cgmNotification("com.freestylelibre3.app", "7,4 mmol/L →"))
        val activity = launch()
        activity.findViewById<EditText>(R.id.etEmail).setText("anna@example.org")
        activity.click(R.id.btnStartSync)
        waitUntil { !activity.status().startsWith("Подключаем") }
        assertTrue(prefs().getString("token", "")!!.isNotBlank())
        assertTrue(prefs().getBoolean("sync_enabled", false))
        assertEquals(listOf(7.4), server.readings.values.map { it.getDouble("value_mmol") })
        assertTrue(activity.status(), activity.status().startsWith("Bridge подключён к GlucoSync: anna@example.org\n✅"))
        assertEquals(SyncForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun connectRefusesBadEmailAndShowsServerRefusal() {
        val activity = launch()
        activity.findViewById<EditText>(R.id.etEmail).setText(" ")
        activity.click(R.id.btnStartSync)
        assertEquals("Введите email от GlucoSync.", activity.status())

        prefs().edit().putString("base_url", server.baseUrl + "/missing").apply()
        val refused = launch()
        refused.findViewById<EditText>(R.id.etEmail).setText("anna@example.org")
        refused.click(R.id.btnStartSync)
        waitUntil { refused.status().startsWith("Ошибка подключения") }
        assertEquals("Ошибка подключения: not_found: POST /missing/api/mobile/auth/email", refused.status())
        assertEquals("", prefs().getString("token", ""))
    }

    @Test
    fun connectedMainButtonOpensNotificationAccess() {
        prefs().edit().putString("token", "t").apply()
        val activity = launch()
        activity.click(R.id.btnStartSync)
        assertTrue(prefs().getBoolean("sync_enabled", false))
        assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS", shadowOf(app).nextStartedActivity.action)
        assertEquals("best.dia.bridge.action.START", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun checkNowNeedsTokenThenSendsOrKeepsOffline() {
        val activity = launch()
        activity.click(R.id.btnCheckNow)
        assertEquals("Сначала введите email и подключите Bridge.", activity.status())

        prefs().edit().putString("token", MobileAuthApi.emailLogin(server.baseUrl, "anna@example.org").first).apply()
        listener = bindListener(cgmNotification("com.dexcom.g7", "Glucose 130 mg/dL"))
        val online = launch()
        online.click(R.id.btnCheckNow)
        waitUntil { online.status().startsWith("✅") }
        assertEquals("✅ Проверка успешна. Передано в GlucoSync: 1. Сахар: 7.2 ммоль/л", online.status())

        server.stop()
        listener!!.get().onNotificationPosted(cgmNotification("com.dexcom.g7", "Glucose 140 mg/dL"))
        val offline = launch()
        offline.click(R.id.btnCheckNow)
        waitUntil { offline.status().startsWith("⚠️") }
        assertEquals(1, OfflineReadingQueue.pendingCount(app))
    }

    @Test
    fun checkNowWithoutNotificationAccessAsksForIt() {
        prefs().edit().putString("token", "t").apply()
        val activity = launch()
        activity.click(R.id.btnCheckNow)
        waitUntil { !activity.status().startsWith("Проверяем") }
        assertEquals("Нажмите «Разрешить уведомления» для GlucoSync Bridge в настройках телефона.", activity.status())
        assertEquals("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS", shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun ownNotificationsBatteryAndSubLinkOpenTheirScreens() {
        val activity = launch()
        activity.click(R.id.btnOpenNotifications)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.click(R.id.btnOpenNotifications)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).nextStartedActivity.action)

        activity.click(R.id.btnOpenBattery)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)

        val sub = activity.findViewById<TextView>(R.id.tvSub)
        (sub.text as Spanned).getSpans(0, sub.text.length, ClickableSpan::class.java).single().onClick(sub)
        assertEquals("https://glucosync.example/app", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun connectedStartOpensCabinetWhichLeadsBack() {
        prefs().edit().putString("token", "t").putBoolean("sync_enabled", true).apply()
        launch()
        val toCabinet = shadowOf(app).nextStartedActivity
        assertEquals(CabinetActivity::class.java.name, toCabinet.component!!.className)

        val cabinet = Robolectric.buildActivity(CabinetActivity::class.java, toCabinet).setup().get()
        val root = cabinet.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        assertEquals(server.baseUrl + "/app", shadowOf(root.getChildAt(1) as WebView).lastLoadedUrl)
        root.getChildAt(0).performClick()
        val back = shadowOf(app).nextStartedActivity
        assertTrue(back.getBooleanExtra("show_bridge", false))

        launch(back)
        val next = shadowOf(app).nextStartedActivity
        assertFalse(next?.component?.className == CabinetActivity::class.java.name)
    }

    @Test
    fun resumeSendsRecordedCrashAndStartsService() {
        val token = MobileAuthApi.emailLogin(server.baseUrl, "anna@example.org").first
        prefs().edit().putString("token", token).putBoolean("sync_enabled", true)
            .putString("pending_crash_text", "APP CRASH boom").apply()
        launch(Intent(app, MainActivity::class.java).putExtra("show_bridge", true))
        waitUntil { server.lastStatus != null && prefs().getString("pending_crash_text", null) == null }
        assertEquals("APP CRASH boom", server.lastStatus!!.getString("last_error"))
        assertEquals("best.dia.bridge.action.START", shadowOf(app).nextStartedService.action)
    }
}
