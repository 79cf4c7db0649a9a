/*
 * Fetches the newest glucose entry from an HTTP server on the device's own loopback address and
 * turns it into a Reading. readLatest tries three endpoint paths in a fixed order. Each response
 * goes through getJsonArray, and the first object of the first non-empty array goes to
 * parseReading. parseReading accepts several field names for the value, the time and the id,
 * converts large values to mmol/L, and normalises the direction with mapTrend.
 */
package best.dia.bridge

import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlin.math.round

object JugglucoLocalApi {
    data class Reading(
        val id: String,
        val valueMmol: Double,
        val trend: String,
        val readingTime: String,
    )

    /**
     * Reads the whole body even for an error status before throwing an error such as
     * "juggluco_http_404". An empty or non-array body makes the JSONArray constructor throw.
     */
    private fun getJsonArray(url: String): JSONArray {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 4000
            readTimeout = 5000
            doInput = true
            setRequestProperty("Accept", "application/json")
        }

        val code = connection.responseCode
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        if (code !in 200..299) throw RuntimeException("juggluco_http_$code")
        return JSONArray(text)
    }

    /**
     * Matching ignores case and surrounding spaces, so "DoubleUp" gives "double_up". Any unknown
     * direction, including a blank one, gives "flat".
     */
    private fun mapTrend(direction: String): String {
        return when (direction.trim().lowercase()) {
            "doubleup", "double_up" -> "double_up"
            "singleup", "single_up", "fortyfiveup", "forty_five_up" -> "up"
            "doubledown", "double_down" -> "double_down"
            "singledown", "single_down", "fortyfivedown", "forty_five_down" -> "down"
            else -> "flat"
        }
    }

    private fun parseReading(entry: JSONObject): Reading {
        val rawValue = when {
            // "sgv" wins over "glucose". A non-numeric string gives NaN through optDouble and is
            // rejected below.
            entry.has("sgv") && !entry.isNull("sgv") -> entry.optDouble("sgv")
            entry.has("glucose") && !entry.isNull("glucose") -> entry.optDouble("glucose")
            else -> Double.NaN
        }

        if (!rawValue.isFinite() || rawValue <= 0) throw RuntimeException("juggluco_no_value")

        // Значения от 40 и выше считаются mg/dL и переводятся в ммоль/л.
        val valueMmol = if (rawValue >= 40.0) (rawValue / 18.0) else rawValue

        val dateMillis = when {
            entry.has("date") && !entry.isNull("date") -> entry.optLong("date")
            entry.has("datetime") && !entry.isNull("datetime") -> entry.optLong("datetime")
            else -> 0L
        }

        // Falls back from epoch milliseconds to the raw dateString, then to the current time, so a
        // reading without a date gets the time of the read.
        val readingTime = when {
            dateMillis > 0L -> Instant.ofEpochMilli(dateMillis).toString()
            entry.optString("dateString", "").trim().isNotEmpty() -> entry.optString("dateString", "").trim()
            else -> Instant.now().toString()
        }

        // The id is taken from "_id", then "id", and otherwise built from the date, or from the
        // current time when there is no date.
        val id = entry.optString("_id", "").ifBlank {
            entry.optString("id", "").ifBlank { "juggluco-${if (dateMillis > 0L) dateMillis else System.currentTimeMillis()}" }
        }

        return Reading(
            id = id,
            valueMmol = round(valueMmol * 10.0) / 10.0,
            trend = mapTrend(entry.optString("direction", "")),
            readingTime = readingTime,
        )
    }

    fun readLatest(): Reading {
        val candidates = listOf(
            "http://127.0.0.1:17580/sgv.json?count=1&brief_mode=Y",
            "http://127.0.0.1:17580/api/v1/entries.json?count=1",
            "http://127.0.0.1:17580/api/v1/entries/sgv.json?count=1",
        )

        var lastError: Exception? = null
        // An empty array or a non-object first element moves on to the next endpoint without
        // recording an error. If every endpoint fails, the message of the last exception is
        // thrown, or the generic code when there was no error or it had no message.
        for (url in candidates) {
            try {
                val arr = getJsonArray(url)
                if (arr.length() == 0) continue
                val entry = arr.optJSONObject(0) ?: continue
                return parseReading(entry)
            } catch (e: Exception) {
                lastError = e
            }
        }

        throw RuntimeException(lastError?.message ?: "juggluco_no_supported_endpoint")
    }
}
