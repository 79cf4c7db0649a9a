/*
 * Restarts the sync foreground service after boot, unlock, package replacement or power events,
 * but only when sync is enabled and a token is stored. It records the triggering action and time
 * in preferences before starting, and records the exception message if the start throws.
 */
package best.dia.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent gives an empty action, which matches none of the allowed actions below.
        val action = intent?.action ?: ""
        val allowed = action in setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_LOCKED_BOOT_COMPLETED,
            "android.intent.action.USER_UNLOCKED",
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_POWER_CONNECTED,
            "android.intent.action.QUICKBOOT_POWERON"
        )
        if (!allowed) return

        val prefs = context.getSharedPreferences("diabest_bridge", Context.MODE_PRIVATE)
        val enabled = prefs.getBoolean("sync_enabled", false)
        val token = prefs.getString("token", "")?.trim().orEmpty()
        val base = prefs.getString("base_url", "https://dia.best")?.trim().orEmpty().ifBlank { "https://dia.best" }
        if (!enabled || token.isBlank()) return

        // The blank-defaulted base URL is written back, so later readers find a non-empty value.
        prefs.edit()
            .putString("base_url", base)
            .putString("last_auto_start_reason", action)
            .putLong("last_auto_start_ms", System.currentTimeMillis())
            .apply()

        try {
            val svc = Intent(context, SyncForegroundService::class.java).apply {
                this.action = "best.dia.bridge.action.START"
            }
            ContextCompat.startForegroundService(context, svc)
        } catch (e: Exception) {
            prefs.edit()
                .putString("last_auto_start_error", e.message ?: e.javaClass.simpleName)
                .putLong("last_auto_start_error_ms", System.currentTimeMillis())
                .apply()
        }
    }
}
