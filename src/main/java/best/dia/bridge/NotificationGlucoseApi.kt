/*
 * Extracts a blood glucose value in mmol/L from other apps' notification text and keeps the latest
 * one in shared preferences. saveFromText joins the package, title and text, parses a value with
 * parseMmol, skips a repeat of the last stored notification, writes the value and its timestamps,
 * and queues a reading through OfflineReadingQueue. readLatest reads the same preference keys
 * back, asking CgmNotificationListenerService to refresh when the cache is over five minutes old.
 * The remaining helpers check listener access and open a settings screen for granting it.
 */
package best.dia.bridge

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.time.Instant
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

object NotificationGlucoseApi {
    private const val PREFS = "diabest_bridge"

    fun isListenerEnabled(context: Context): Boolean {
        val enabled = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners") ?: return false
        // Case-insensitive substring match on the secure setting that lists enabled listener
        // components, so any entry containing the package name counts.
        return enabled.lowercase(Locale.ROOT).contains(context.packageName.lowercase(Locale.ROOT))
    }

    fun openNotificationSettings(context: Context): String {
        val component = ComponentName(context, CgmNotificationListenerService::class.java)
        // Intents run from the most specific screen to general settings; the two detail-screen
        // intents are built only on API 30 and above, and filterNotNull drops them elsewhere.
        val candidates = listOf(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS").putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME", component.flattenToString()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) else null,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS").putExtra(":settings:fragment_args_key", component.flattenToString()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) else null,
            Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", context.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ).filterNotNull()
        // Пробуем экраны по очереди, пока какой-нибудь не откроется.
        candidates.forEach { intent -> try { context.startActivity(intent); return "Открываем экран доступа к уведомлениям. Включите Dia.best Bridge." } catch (e: Exception) {} }
        return "Не удалось открыть настройки. Откройте: Настройки Android -> Уведомления -> Доступ к уведомлениям -> Dia.best Bridge."
    }

    fun saveFromText(context: Context, packageName: String, title: String, text: String, notificationTimeMs: Long = 0L): JugglucoLocalApi.Reading? {
        // Notifications posted by this app are ignored.
        if (packageName == context.packageName) return null
        val raw = listOf(packageName, title, text).joinToString(" ").trim()
        val mmol = parseMmol(raw) ?: return null
        val now = System.currentTimeMillis()
        // The notification's own time is used only if it is positive and no more than five minutes
        // in the future; otherwise the current time is used, so a default 0 becomes now.
        val eventTime = if (notificationTimeMs > 0L && notificationTimeMs <= now + 5 * 60_000L) notificationTimeMs else now
        // Readings older than 30 minutes are dropped, the same limit readLatest enforces.
        if (now - eventTime > 30 * 60_000L) return null
        // Glucose enters the key as whole tenths, so 5.6 becomes 56; the key is compared only with
        // the single most recent one stored.
        val sourceKey = "$packageName|$eventTime|${(mmol * 10).toInt()}|${raw.take(300)}"
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Одно и то же уведомление не сохраняем повторно.
        if (sourceKey == prefs.getString("notif_last_source_key", "")) return null
        val isoTime = Instant.ofEpochMilli(eventTime).toString()
        // Trend is always "flat", since notification text gives no direction here.
        val reading = JugglucoLocalApi.Reading("notification-$eventTime-${(mmol * 10).toInt()}", mmol, "flat", isoTime)
        prefs.edit()
            .putFloat("notif_last_value_mmol", mmol.toFloat())
            .putLong("notif_last_time_ms", eventTime)
            .putString("notif_last_reading_time", isoTime)
            .putString("notif_last_package", packageName)
            .putString("notif_last_text", raw.take(500))
            .putString("notif_last_source_key", sourceKey)
            .apply()
        OfflineReadingQueue.enqueue(context, reading)
        return reading
    }

    fun readLatest(context: Context): JugglucoLocalApi.Reading {
        if (!isListenerEnabled(context)) throw RuntimeException("Нет доступа к уведомлениям. Разрешите Dia.best Bridge доступ к уведомлениям.")
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cachedAt = prefs.getLong("notif_last_time_ms", 0L)
        // Refresh is requested when nothing is cached or the cache is over five minutes old; its
        // failures are ignored and the stored values are read either way.
        if (cachedAt <= 0L || System.currentTimeMillis() - cachedAt > 5 * 60_000L) {
            try { CgmNotificationListenerService.refreshActiveNotifications(context) } catch (e: Exception) {}
        }
        val mmol = prefs.getFloat("notif_last_value_mmol", -1f).toDouble()
        val at = prefs.getLong("notif_last_time_ms", 0L)
        // The -1 default makes a missing value fail the positive check.
        if (!(mmol > 0.0) || at <= 0L) throw RuntimeException("Пока не найден сахар в уведомлениях. Дождитесь уведомления от приложения датчика.")
        val ageMin = (System.currentTimeMillis() - at) / 60_000.0
        if (ageMin > 30.0) throw RuntimeException("Последний сахар из уведомлений старше 30 минут.")
        val id = "notification-$at-${round(mmol * 10).toInt()}"
        // The stored ISO time is preferred; if it is blank it is rebuilt from the millisecond
        // timestamp.
        val readingTime = (prefs.getString("notif_last_reading_time", "") ?: "").ifBlank { Instant.ofEpochMilli(at).toString() }
        // The value was stored as a Float, so rounding to one decimal removes float error, e.g.
        // 5.6f read back as 5.5999… becomes 5.6.
        return JugglucoLocalApi.Reading(id, round(mmol * 10) / 10.0, "flat", readingTime)
    }

    private fun hasCgmMarker(value: String): Boolean {
        val t = value.lowercase(Locale.ROOT)
        return listOf(
            "ottai", "hematonix", "aidex", "libre", "freestyle", "dexcom", "xdrip", "xdrip+", "juggluco",
            "sibionics", "sinocare", "cgm", "glucose", "blood sugar", "diabetes", "diabetic", "mmol",
            "mg/dl", "mgdl", "сахар", "глюкоз", "датчик", "ммоль", "мг/дл"
        ).any { t.contains(it) }
    }

    private fun parseMmol(input: String): Double? {
        // Commas become dots so "5,6" parses as 5.6.
        val raw = input.replace(',', '.')
        val t = raw.lowercase(Locale.ROOT)

        // Значение с явной единицей mmol/L.
        val mmolFromExplicitUnit = Regex("(?i)(?<![\\d.])(\\d{1,2}(?:\\.\\d{1,2})?)\\s*(?:mmol(?:/l)?)(?![a-z-])")
            .findAll(t)
            .mapNotNull { it.groupValues.getOrNull(1)?.toDoubleOrNull() }
            .firstOrNull { it in 2.0..30.0 }
        // An explicit mmol value wins first, e.g. "6.14 mmol/l" returns 6.1.
        if (mmolFromExplicitUnit != null) return round(mmolFromExplicitUnit * 10) / 10.0

        // Значение в mg/dl, переводим в mmol/L.
        val mgdlFromExplicitUnit = Regex("(?i)(?<!\\d)(\\d{2,3})\\s*(?:mg/dl|mgdl|мг/дл)(?![a-zа-я])")
            .findAll(t)
            .mapNotNull { it.groupValues.getOrNull(1)?.toDoubleOrNull() }
            .firstOrNull { it in 40.0..600.0 }
        if (mgdlFromExplicitUnit != null) {
            // Dividing by 18 converts units, e.g. 100 mg/dl gives 5.555… and then 5.6.
            return round((mgdlFromExplicitUnit / 18.0) * 10) / 10.0
        }

        // Для уведомлений AAPS/Nightscout берём десятичное число без единиц,
        // только если рядом нет слов про инсулин/углеводы и есть признаки сахара.
        val isAapsLike = listOf("iob", "cob", "aaps", "androidaps", "nightscout")
            .any { t.contains(it) }
        // Matches only numbers with exactly one decimal digit from 2.0 to 29.9, plus 30.0, that
        // are not joined to other digits or dots; bare integers like "6" never match.
        val decimalPattern = Regex("(?<![\\d.])([2-9]\\.\\d|1\\d\\.\\d|2\\d\\.\\d|30\\.0)(?![\\d.])")

        if (isAapsLike) {
            // For AAPS-like text the result of this search is returned even when null, so the CGM
            // fallback below is never reached.
            return decimalPattern.findAll(t)
                .firstNotNullOfOrNull { match ->
                    val v = match.groupValues.getOrNull(1)?.toDoubleOrNull() ?: return@firstNotNullOfOrNull null
                    if (v !in 2.0..30.0) return@firstNotNullOfOrNull null
                    // The context window reaches 28 characters before and after the match.
                    val beforeAfter = t.substring(
                        max(0, match.range.first - 28),
                        min(t.length, match.range.last + 1 + 28)
                    )
                    val nearbyBad = listOf("iob", "cob", "bolus", "basal", "profile", "carb", "insulin", "угл", "инсул")
                        .any { beforeAfter.contains(it) }
                    val nearbyGood = listOf("bg", "sgv", "glucose", "сахар", "глюк", "→", "↗", "↘", "↑", "↓", "flat")
                        .any { beforeAfter.contains(it) }
                    // A value passes when no insulin or carb word is nearby and either a glucose
                    // hint is nearby or the match starts within the first 90 characters; "iob 1.2"
                    // is rejected.
                    if (!nearbyBad && (nearbyGood || match.range.first < 90)) round(v * 10) / 10.0 else null
                }
        }

        // Остальные уведомления: десятичное число без единиц только при наличии признаков CGM.
        if (!hasCgmMarker(t)) return null
        // In other notifications, the first decimal in the 2–30 range is taken only if some CGM or
        // glucose word appears anywhere in the text.
        return decimalPattern.findAll(t)
            .mapNotNull { match -> match.groupValues.getOrNull(1)?.toDoubleOrNull() }
            .firstOrNull { it in 2.0..30.0 }
            ?.let { round(it * 10) / 10.0 }
    }
}
