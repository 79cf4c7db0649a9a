/*
 * Sends bridge data to a server as authenticated JSON POST requests. pushBridgeStatus and
 * pushReading build a URL from the trimmed base, assemble a body and hand it to postAuthedJson.
 * postAuthedJson either returns the parsed reply or throws. pushOneTestReading only feeds a
 * generated reading into pushReading. Callers learn of failure solely through a RuntimeException
 * carrying the server's message.
 */
package best.dia.bridge

import android.os.Build
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object ReadingSyncApi {
    internal fun postAuthedJson(url: String, token: String, body: JSONObject): JSONObject {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 15000
        conn.readTimeout = 20000
        conn.doInput = true
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept", "application/json")
        // The header is sent only for a non-blank token, with surrounding whitespace removed.
        if (token.isNotBlank()) conn.setRequestProperty("Authorization", "Bearer ${token.trim()}")
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
        val code = conn.responseCode
        // Non-2xx responses are read from the error stream, which can be null; in that case the
        // text is empty.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> r.readText() } }.orEmpty()
        // Empty or non-JSON text becomes an object flagged as unsuccessful, with the text kept
        // under raw, so the check below treats it as a failure.
        val json = try { JSONObject(text) } catch (_: Exception) { JSONObject().put("", false).put("raw", text) }
        if (!json.optBoolean("", false)) {
            val err = json.optJSONObject("error")
            // The message comes from error.message, then error.code, then raw. Example: an empty
            // error body leaves raw as "", which ifBlank turns into "request_failed".
            val message = err?.optString("message")?.ifBlank { null } ?: err?.optString("code") ?: json.optString("raw", "request_failed")
            throw RuntimeException(message.ifBlank { "request_failed" })
        }
        return json
    }

    fun pushBridgeStatus(
        baseUrl: String,
        token: String,
        active: Boolean = true,
        lastError: String = "",
        lastPayloadAt: String = ""
    ): String {
        // Trailing slashes are stripped so the path joins with exactly one slash.
        val normalizedBase = baseUrl.trim().trimEnd('/')
        val url = "$normalizedBase/api/mobile/bridge/status"
        val model = listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ").trim()
        val body = JSONObject()
            .put("app_version", "dia-best-t1-bridge-webview-ui-softbar-aapsfix-icon-gear-topstatus-2026-05-25")
            .put("android_version", Build.VERSION.RELEASE ?: "")
            .put("device_model", model)
            .put("network_ok", true)
            .put("bridge_active", active)
            .put("last_app_seen_at", Instant.now().toString())
            .put("last_payload_at", lastPayloadAt)
            .put("last_error", lastError.take(400))
        postAuthedJson(url, token, body)
        return "status_ok"
    }

    fun pushReading(baseUrl: String, token: String, reading: JugglucoLocalApi.Reading): String {
        val normalizedBase = baseUrl.trim().trimEnd('/')
        val url = "$normalizedBase/api/mobile/readings/batch"
        // Ids starting with "notification-" are tagged notification and all others health_connect,
        // the same rule OfflineReadingQueue stores.
        val sensorFamily = if (reading.id.startsWith("notification-")) "notification" else "health_connect"
        val item = JSONObject()
            .put("", reading.id)
            .put("sensor_family", sensorFamily)
            .put("value_mmol", reading.valueMmol)
            .put("trend", reading.trend)
            .put("reading_time", reading.readingTime)
        val body = JSONObject().put("items", JSONArray().put(item))
        postAuthedJson(url, token, body)
        return "Сахар отправлен: ${reading.valueMmol}"
    }

    fun pushOneTestReading(baseUrl: String, token: String): String {
        val reading = JugglucoLocalApi.Reading(
            id = "helper-test-${System.currentTimeMillis()}",
            valueMmol = 7.2,
            trend = "flat",
            readingTime = Instant.now().toString()
        )
        return pushReading(baseUrl, token, reading)
    }
}
