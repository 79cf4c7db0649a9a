package best.dia.bridge

import android.content.BroadcastReceiver
import android.content.ContextWrapper
import android.content.Intent
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationListenerService

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest : BridgeTest() {

    private fun connectPrefs() = prefs().edit()
        .putString("base_url", server.baseUrl)
        .putString("token", MobileAuthApi.emailLogin(server.baseUrl, "anna@example.org").first)
        .putBoolean("sync_enabled", true)
        .apply()

    private fun reading(id: String, ageMs: Long = 0L) =
        JugglucoLocalApi.Reading(id, 6.5, "flat", Instant.now().minusMillis(ageMs).toString())

    private fun post(pkg: String, text: String, postTime: Long = System.currentTimeMillis()): String {
        prefs().edit().putString("last_status", "").apply()
        listener!!.get().onNotificationPosted(cgmNotification(pkg, text, postTime))
        return prefs().getString("last_status", "")!!
    }

    @Test
    fun listenerReadsCgmNotificationsAndKeepsThemWhileDisconnected() {
        listener = bindListener(cgmNotification("com.freestylelibre3.app", "5,6 mmol/L ↗"))
        assertEquals("Сахар сохранён в телефоне: 5.6 ммоль/л. Подключите Bridge к Dia.best, чтобы отправить. В очереди: 1.",
            prefs().getString("last_status", ""))

        assertTrue(post("com.dexcom.g7", "Glucose 126 mg/dL").contains(": 7.0 ммоль/л"))
        assertTrue(post("info.nightscout.androidaps", "IOB 2.4U, последний цикл минуту назад. BG 6.8 ↗").contains(": 6.8 ммоль/л"))
        assertEquals("", post("com.whatsapp", "Встреча в 7.4"))
        assertEquals("", post("com.dexcom.g7", "Glucose 8.1 mmol/L", System.currentTimeMillis() - 31 * 60_000L))
        assertEquals("", post(app.packageName, "Glucose 8.2 mmol/L"))
        val postTime = System.currentTimeMillis()
        post("com.dexcom.g7", "Glucose 8.3 mmol/L", postTime)
        assertEquals("", post("com.dexcom.g7", "Glucose 8.3 mmol/L", postTime))
        assertEquals(4, OfflineReadingQueue.pendingCount(app))
        assertTrue(server.readings.isEmpty())

        listener!!.get().onListenerDisconnected()
        assertEquals(1, ShadowNotificationListenerService.getRebindRequestCount())
    }

    @Test
    fun listenerSendsWhenConnected() {
        connectPrefs()
        listener = bindListener()
        listener!!.get().onNotificationPosted(cgmNotification("com.dexcom.g7", "Glucose 7.7 mmol/L"))
        waitUntil { prefs().getString("last_status", "")!!.startsWith("✅") }
        assertEquals("✅ Передано в Dia.best: 1. Последний сахар: 7.7 ммоль/л", prefs().getString("last_status", ""))
        assertEquals(listOf(7.7), server.readings.values.map { it.getDouble("value_mmol") })
    }

    @Test
    fun queueKeepsDuplicatesOnceDropsOldAndStopsAtFirstError() {
        connectPrefs()
        OfflineReadingQueue.enqueue(app, reading("notification-1"))
        OfflineReadingQueue.enqueue(app, reading("notification-1"))
        OfflineReadingQueue.enqueue(app, reading("notification-old", 25 * 3_600_000L))
        assertEquals(1, OfflineReadingQueue.pendingCount(app))

        OfflineReadingQueue.enqueue(app, reading(""))
        OfflineReadingQueue.enqueue(app, reading("notification-3"))
        val token = prefs().getString("token", "")!!
        val result = OfflineReadingQueue.flush(app, server.baseUrl, token)
        assertEquals(OfflineReadingQueue.FlushResult(1, 2, "reading_id_missing"), result)
        assertEquals(listOf("notification-1"), server.readings.keys.toList())

        server.stop()
        assertEquals(2, OfflineReadingQueue.flush(app, server.baseUrl, token).pending)
    }

    @Test
    fun foregroundServiceSendsQueueAndStatusUntilStopped() {
        connectPrefs()
        OfflineReadingQueue.enqueue(app, reading("notification-9"))
        listener = bindListener()
        shadowOf(listener!!.get()).addActiveNotification(cgmNotification("com.dexcom.g7", "Glucose 5.9 mmol/L"))
        val start = Intent(app, SyncForegroundService::class.java).setAction("best.dia.bridge.action.START")
        val controller = Robolectric.buildService(SyncForegroundService::class.java, start).create().startCommand(0, 1)
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        waitUntil { server.lastStatus != null && server.readings.size == 2 }
        assertEquals(listOf(6.5, 5.9), server.readings.values.map { it.getDouble("value_mmol") })
        assertEquals(true, server.lastStatus!!.getBoolean("bridge_active"))

        controller.withIntent(Intent(start).setAction("best.dia.bridge.action.STOP")).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertNull(shadowOf(controller.get()).lastForegroundNotification)
        controller.destroy()
    }

    /** Delivers [intent] as Android does: to each receiver that the manifest registers for it. */
    private fun deliver(intent: Intent) = app.packageManager.queryBroadcastReceivers(intent, 0).forEach {
        (Class.forName(it.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
    }

    @Test
    fun bootStartsServiceOnlyWhenConnected() {
        deliver(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)

        prefs().edit().putString("token", "t").putBoolean("sync_enabled", true).apply()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_TIME_CHANGED))
        assertNull(shadowOf(app).nextStartedService)
        deliver(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals("best.dia.bridge.action.START", shadowOf(app).nextStartedService.action)
        assertEquals(Intent.ACTION_BOOT_COMPLETED, prefs().getString("last_auto_start_reason", ""))

        val refusing = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent) = throw IllegalStateException("start not allowed")
        }
        BootReceiver().onReceive(refusing, Intent(Intent.ACTION_POWER_CONNECTED))
        assertEquals("start not allowed", prefs().getString("last_auto_start_error", ""))
    }

    @Test
    fun crashIsRecordedAndHandedOn() {
        var handedOn: Throwable? = null
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        try {
            CrashReporter.install(app)
            val crash = IllegalStateException("boom")
            Thread { throw crash }.apply { name = "worker"; start(); join() }
            assertSame(crash, handedOn)
            assertTrue(prefs().getString("pending_crash_text", "")!!.startsWith("APP CRASH "))
            assertTrue(prefs().getString("pending_crash_text", "")!!.contains("thread=worker java.lang.IllegalStateException: boom"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
