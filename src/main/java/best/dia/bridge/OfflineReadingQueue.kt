/*
 * Keeps glucose readings that could not be sent in a JSON array held in private shared
 * preferences, so they can be retried later. enqueue appends to the array, pendingCount prunes it
 * and flush pushes each entry through ReadingSyncApi.pushReading. Each of the three first drops
 * entries older than 24 hours, then writes the array back together with its length. They are
 * synchronized on the object, so their read-modify-write cycles on the stored array do not
 * interleave within the process.
 */
package best.dia.bridge

import android.content.Context
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object OfflineReadingQueue {
    private const val PREFS = "diabest_bridge"
    private const val KEY_QUEUE = "offline_reading_queue_json"
    private const val KEY_PENDING = "offline_pending_count"
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private const val MAX_AGE_MS = 24L * 60L * 60L * 1000L

    data class FlushResult(
        val sent: Int,
        val pending: Int,
        val error: String?
    )

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun nowMs(): Long = System.currentTimeMillis()

    private fun parseTimeMs(value: String, fallback: Long): Long {
        return try {
            Instant.parse(value).toEpochMilli()
        } catch (_: Exception) {
            fallback
        }
    }

    private fun loadArray(context: Context): JSONArray {
        // A missing key yields "[]", and stored text that does not parse falls back to an empty
        // array, so callers always get an array to walk.
        val raw = prefs(context).getString(KEY_QUEUE, "[]").orEmpty()
        return try { JSONArray(raw) } catch (_: Exception) { JSONArray() }
    }

    private fun saveArray(context: Context, arr: JSONArray) {
        prefs(context).edit()
            .putString(KEY_QUEUE, arr.toString())
            .putInt(KEY_PENDING, arr.length())
            .apply()
    }

    /**
     * Age is measured from reading_time. When that is missing or unparseable, it falls back to
     * created_local_ms, and an entry with neither counts as created now, so it is kept. Example: a
     * reading 25 hours old gives 90,000,000 > 86,400,000 and is dropped.
     */
    private fun isFresh(o: JSONObject, now: Long): Boolean {
        val created = o.optLong("created_local_ms", now)
        val readingTime = o.optString("reading_time", "")
        val rt = parseTimeMs(readingTime, created)
        return now - rt <= MAX_AGE_MS
    }

    @Synchronized
    fun enqueue(context: Context, reading: JugglucoLocalApi.Reading) {
        val now = nowMs()
        val old = loadArray(context)
        val kept = JSONArray()
        var duplicate = false
        for (i in 0 until old.length()) {
            val o = old.optJSONObject(i) ?: continue
            if (!isFresh(o, now)) continue
            // A matching id marks the reading as already queued. The existing entry is still kept,
            // and no second copy is added below.
            if (o.optString("") == reading.id) duplicate = true
            kept.put(o)
        }
        if (!duplicate) {
            kept.put(
                JSONObject()
                    .put("", reading.id)
                    .put("sensor_family", if (reading.id.startsWith("notification-")) "notification" else "health_connect")
                    .put("value_mmol", reading.valueMmol)
                    .put("trend", reading.trend)
                    .put("reading_time", reading.readingTime)
                    .put("created_local_ms", now)
            )
        }
        saveArray(context, kept)
    }

    @Synchronized
    fun pendingCount(context: Context): Int {
        val now = nowMs()
        val old = loadArray(context)
        val kept = JSONArray()
        for (i in 0 until old.length()) {
            val o = old.optJSONObject(i) ?: continue
            if (isFresh(o, now)) kept.put(o)
        }
        // Asking for the count also persists the pruned array, so stale entries are removed here
        // too.
        saveArray(context, kept)
        return kept.length()
    }

    private fun toReading(o: JSONObject): JugglucoLocalApi.Reading {
        return JugglucoLocalApi.Reading(
            id = o.optString(""),
            valueMmol = o.optDouble("value_mmol"),
            trend = o.optString("trend", "flat"),
            readingTime = o.optString("reading_time")
        )
    }

    @Synchronized
    fun flush(context: Context, baseUrl: String, token: String): FlushResult {
        val now = nowMs()
        val arr = loadArray(context)
        val remaining = JSONArray()
        var sent = 0
        var firstError: String? = null
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (!isFresh(o, now)) continue
            // After the first failure, the remaining fresh entries are kept in order without being
            // sent. Example: three fresh entries with the second one failing give sent 1 and
            // pending 2, and the error holds that failure's message.
            if (firstError != null) {
                remaining.put(o)
                continue
            }
            try {
                ReadingSyncApi.pushReading(baseUrl, token, toReading(o))
                sent++
            } catch (e: Exception) {
                // Falls back to the exception's class name when it carries no message.
                firstError = e.message ?: e.javaClass.simpleName
                remaining.put(o)
            }
        }
        saveArray(context, remaining)
        return FlushResult(sent = sent, pending = remaining.length(), error = firstError)
    }
}
