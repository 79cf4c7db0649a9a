/*
 * Reads the newest blood glucose record from the Health Connect provider and returns it in the
 * same Reading shape that JugglucoLocalApi produces, and also helps the user reach the provider's
 * app or its store page. Each entry point asks Health Connect for its SDK status first. client()
 * throws when the provider is not available, so hasPermission and readLatest throw instead of
 * returning a value on such devices. readLatest only reads once every permission in permissions
 * has been granted, and it looks at the last 24 hours.
 */
package best.dia.bridge

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Duration
import java.time.Instant
import kotlin.math.round

object HealthConnectGlucoseApi {
    private const val PROVIDER_PACKAGE = "com.google.android.apps.healthdata"

    /**
     * Holds only the read permission for glucose records; hasPermission and readLatest both
     * require every entry of this set.
     */
    val permissions: Set<String> = setOf(
        HealthPermission.getReadPermission(BloodGlucoseRecord::class),
    )

    /**
     * Maps the SDK status to a Russian message for the user; client() also uses this text as its
     * exception message.
     */
    fun statusText(context: Context): String {
        return when (HealthConnectClient.getSdkStatus(context, PROVIDER_PACKAGE)) {
            HealthConnectClient.SDK_AVAILABLE -> "Health Connect доступен."
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "Нужно установить или обновить «Здоровье и спорт» / Health Connect."
            else -> "Health Connect недоступен на этом устройстве."
        }
    }

    fun isAvailable(context: Context): Boolean {
        return HealthConnectClient.getSdkStatus(context, PROVIDER_PACKAGE) == HealthConnectClient.SDK_AVAILABLE
    }


    /**
     * Tries to start each intent in turn and returns a message for the first one whose
     * startActivity does not throw. If every start fails, it returns a fallback message that names
     * the store address.
     */
    fun openHealthConnectOrStore(context: Context): String {
        val status = HealthConnectClient.getSdkStatus(context, PROVIDER_PACKAGE)
        val settingsIntent = Intent("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A failing package lookup is treated like a missing app, so the intent is dropped from
        // the list instead of ending the method.
        val launchIntent = try {
            context.packageManager.getLaunchIntentForPackage(PROVIDER_PACKAGE)?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } catch (_: Exception) {
            null
        }
        val webIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=$PROVIDER_PACKAGE"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val marketIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$PROVIDER_PACKAGE"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val appDetailsIntent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$PROVIDER_PACKAGE"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // When the SDK is available, the settings screen and the app come first; otherwise the
        // store pages come first, since the provider must be installed or updated.
        val intents = if (status == HealthConnectClient.SDK_AVAILABLE) {
            listOfNotNull(settingsIntent, launchIntent, appDetailsIntent, webIntent, marketIntent)
        } else {
            // listOfNotNull drops launchIntent when the package has no launcher entry.
            listOfNotNull(webIntent, marketIntent, settingsIntent, launchIntent, appDetailsIntent)
        }

        for (intent in intents) {
            try {
                context.startActivity(intent)
                return if (status == HealthConnectClient.SDK_AVAILABLE) {
                    "Открываем Health Connect."
                } else {
                    "Открываем страницу установки Health Connect."
                }
            } catch (_: Exception) {
            }
        }

        return "Не удалось открыть Health Connect. Откройте в браузере: play.google.com/store/apps/details?id=$PROVIDER_PACKAGE"
    }

    /**
     * Every client is obtained through this check, so callers receive a RuntimeException carrying
     * the status message instead of a client that cannot work.
     */
    private fun client(context: Context): HealthConnectClient {
        val status = HealthConnectClient.getSdkStatus(context, PROVIDER_PACKAGE)
        if (status != HealthConnectClient.SDK_AVAILABLE) {
            throw RuntimeException(statusText(context))
        }
        return HealthConnectClient.getOrCreate(context)
    }

    suspend fun hasPermission(context: Context): Boolean {
        val healthConnect = client(context)
        val granted = healthConnect.permissionController.getGrantedPermissions()
        return granted.containsAll(permissions)
    }

    suspend fun readLatest(context: Context): JugglucoLocalApi.Reading {
        val healthConnect = client(context)
        val granted = healthConnect.permissionController.getGrantedPermissions()
        if (!granted.containsAll(permissions)) {
            throw RuntimeException("Нет разрешения на чтение глюкозы в Health Connect.")
        }

        // The window ends a minute after the current time, so a record stamped slightly ahead of
        // the device clock still falls inside the range.
        val now = Instant.now().plusSeconds(60)
        val from = now.minus(Duration.ofHours(24))
        val request = ReadRecordsRequest(
            recordType = BloodGlucoseRecord::class,
            timeRangeFilter = TimeRangeFilter.between(from, now),
            // Newest first, so the one page that is read holds the latest record.
            ascendingOrder = false,
        )
        val response = healthConnect.readRecords(request)
        // Takes the largest time among all returned records instead of trusting the page order.
        val latest = response.records.maxByOrNull { it.time }
            ?: throw RuntimeException("В Health Connect нет записей глюкозы за последние 24 часа.")

        // Rounds to one decimal, e.g. 6.24 becomes 62.4, then 62, then 6.2; the negated comparison
        // also rejects NaN.
        val valueMmol = round(latest.level.inMillimolesPerLiter * 10.0) / 10.0
        if (!(valueMmol > 0.0)) {
            throw RuntimeException("Некорректное значение глюкозы.")
        }

        // The id combines the record time with the value in tenths, so re-reading the same record
        // yields the same id; the trend is always "flat", because only one record is used.
        return JugglucoLocalApi.Reading(
            id = "health-connect-${latest.time.toEpochMilli()}-${(valueMmol * 10.0).toInt()}",
            valueMmol = valueMmol,
            trend = "flat",
            readingTime = latest.time.toString(),
        )
    }
}
