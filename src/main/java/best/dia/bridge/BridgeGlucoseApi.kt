/*
 * Thin facade that passes every call through to NotificationGlucoseApi.
 */
package best.dia.bridge

import android.content.Context

/**
 * Dia.best Bridge: единственный источник глюкозы - текст уведомлений CGM.
 */
object BridgeGlucoseApi {
    suspend fun hasAnyPermission(context: Context): Boolean {
        return NotificationGlucoseApi.isListenerEnabled(context)
    }

    fun openNotificationSettings(context: Context) {
        NotificationGlucoseApi.openNotificationSettings(context)
    }

    suspend fun readLatest(context: Context): JugglucoLocalApi.Reading {
        return try {
            NotificationGlucoseApi.readLatest(context)
        } catch (e: Exception) {
            // Any failure becomes a RuntimeException carrying the original message or class name,
            // so callers handle one exception type.
            throw RuntimeException("Нет свежего сахара из уведомлений: ${e.message ?: e.javaClass.simpleName}")
        }
    }
}
