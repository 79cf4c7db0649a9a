package best.dia.bridge

import android.content.Intent
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import stubs.HealthConnectStandIn
import stubs.SensorLocalServer

@RunWith(RobolectricTestRunner::class)
class PublicCallsTest : BridgeTest() {

    @Test
    fun pushOneTestReadingReachesServer() {
        val token = MobileAuthApi.emailLogin(server.baseUrl, "anna@example.org").first
        assertEquals("Сахар отправлен: 7.2", ReadingSyncApi.pushOneTestReading(server.baseUrl, token))
        val sent = server.readings.values.single()
        assertTrue(sent.getString("").startsWith("helper-test-"))
        assertEquals(7.2, sent.getDouble("value_mmol"), 0.0)
        assertEquals("unauthorized", assertThrows(RuntimeException::class.java) {
            ReadingSyncApi.pushOneTestReading(server.baseUrl, "forged")
        }.message)
    }

    private fun readFrom(vararg paths: String, entries: List<JSONObject>): JugglucoLocalApi.Reading {
        val server = SensorLocalServer(entries, paths.toList()).start()
        try {
            return JugglucoLocalApi.readLatest()
        } finally {
            server.stop()
        }
    }

    @Test
    fun sensorAppLocalServerReadings() {
        val now = System.currentTimeMillis()
        val mgdl = readFrom("/sgv.json", entries = listOf(
            JSONObject().put("sgv", 99).put("date", now - 300_000),
            JSONObject().put("sgv", 126).put("date", now).put("direction", "SingleUp"),
        ))
        assertEquals(JugglucoLocalApi.Reading("juggluco-$now", 7.0, "up", Instant.ofEpochMilli(now).toString()), mgdl)

        // The first path is missing here, so the second answers.
        val mmol = readFrom("/api/v1/entries.json", entries = listOf(JSONObject().put("glucose", 6.44).put("date", now).put("direction", "DoubleDown")))
        assertEquals(6.4, mmol.valueMmol, 0.0)
        assertEquals("double_down", mmol.trend)

        // An empty first answer moves on; the missing paths fail, and the last failure is reported.
        assertEquals("juggluco_http_404", assertThrows(RuntimeException::class.java) { readFrom("/sgv.json", entries = emptyList()) }.message)
        assertEquals("Connection refused", assertThrows(RuntimeException::class.java) { JugglucoLocalApi.readLatest() }.message)
    }

    @Test
    fun healthConnectReadsNewestGlucoseOnceGranted() {
        val now = Instant.now()
        // A sensor writing every minute holds more than one page (1000 records) within 24 hours.
        val hc = HealthConnectStandIn(app.packageName, (2..1100L).associate { now.minusSeconds(60 * it) to 6.1 } + mapOf(
            now.minusSeconds(60) to 7.44,
            now.minusSeconds(90_000) to 9.9,
        ))
        hc.publish()
        assertEquals("Health Connect доступен.", HealthConnectGlucoseApi.statusText(app))
        assertFalse(runBlocking { HealthConnectGlucoseApi.hasPermission(app) })
        assertEquals("Нет разрешения на чтение глюкозы в Health Connect.", assertThrows(RuntimeException::class.java) {
            runBlocking { HealthConnectGlucoseApi.readLatest(app) }
        }.message)

        hc.grant(app, "android.permission.health.READ_BLOOD_GLUCOSE")
        val reading = runBlocking { HealthConnectGlucoseApi.readLatest(app) }
        assertEquals(7.4, reading.valueMmol, 0.0)
        assertEquals(now.minusSeconds(60).toEpochMilli(), Instant.parse(reading.readingTime).toEpochMilli())
    }

    @Test
    fun healthConnectUnavailableOffersInstall() {
        // Robolectric keeps a binder service that an earlier test published.
        ShadowServiceManager.setServiceAvailability("healthconnect", false)
        assertFalse(HealthConnectGlucoseApi.isAvailable(app))
        assertEquals("Health Connect недоступен на этом устройстве.", HealthConnectGlucoseApi.statusText(app))
        assertEquals("Открываем страницу установки Health Connect.", HealthConnectGlucoseApi.openHealthConnectOrStore(app))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata", opened.dataString)
    }

    @Test
    fun bridgeReadsOnlyFromNotifications() {
        assertFalse(runBlocking { BridgeGlucoseApi.hasAnyPermission(app) })
        assertEquals("Нет свежего сахара из уведомлений: Нет доступа к уведомлениям. Разрешите Dia.best Bridge доступ к уведомлениям.",
            assertThrows(RuntimeException::class.java) { runBlocking { BridgeGlucoseApi.readLatest(app) } }.message)
        listener = bindListener()
        assertTrue(runBlocking { BridgeGlucoseApi.hasAnyPermission(app) })
        assertTrue(assertThrows(RuntimeException::class.java) { runBlocking { BridgeGlucoseApi.readLatest(app) } }.message!!.contains("Пока не найден сахар"))
    }
}
