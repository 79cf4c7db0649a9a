/*
 * Listens for posted notifications, pulls their text fields and hands them to
 * NotificationGlucoseApi.saveFromText for parsing. When a reading comes back and sync is
 * configured, the offline queue is flushed on a background thread. Progress and errors are
 * reported only as status strings and timestamps in the shared preferences file. The live instance
 * is kept in a volatile companion field, so refreshActiveNotifications can rescan current
 * notifications on demand. When no instance exists, it asks the system to rebind instead.
 */
package best.dia.bridge

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import kotlin.concurrent.thread

/**
 * Читает последний сахар из текста уведомлений CGM.
 */
class CgmNotificationListenerService : NotificationListenerService() {
    /**
     * This is the same preferences file that BootReceiver and CrashReporter use, so keys written
     * here are shared with them.
     */
    private fun prefs() = getSharedPreferences("diabest_bridge", Context.MODE_PRIVATE)

    private fun markStatus(status: String) {
        prefs().edit().putString("last_status", status).apply()
    }

    override fun onCreate() {
        super.onCreate()
        // Set early so refreshActiveNotifications can use the instance; onListenerConnected sets
        // it again.
        current = this
    }

    override fun onDestroy() {
        // Cleared only if the field still points to this instance, so a newer instance already
        // stored is not dropped.
        if (current === this) current = null
        super.onDestroy()
    }

    override fun onListenerConnected() {
        current = this
        val p = prefs()
        val lastSuccess = p.getLong("last_success_ms", 0L)
        // A value counts as fresh only when a success time and a non-blank last value are both
        // stored; otherwise the waiting status overwrites last_status.
        val hasFreshValue = lastSuccess > 0L && p.getString("last_value_mmol", "")?.trim().orEmpty().isNotBlank()
        p.edit()
            .putBoolean("notif_listener_connected", true)
            .putLong("notif_listener_connected_ms", System.currentTimeMillis())
            .apply {
                // This inner apply is Kotlin's scope function on the editor, not Editor.apply; the
                // trailing .apply() is what commits.
                if (!hasFreshValue) {
                    putString("last_status", "Доступ к уведомлениям активен. Ждём сахар.")
                }
            }
            .apply()
        try {
            // Rescans notifications that are already showing, since one posted before the
            // connection would otherwise go unread until the next post.
            activeNotifications?.forEach { sbn -> handleNotification(sbn) }
        } catch (e: Exception) {
            markStatus("Ошибка чтения уведомлений: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    override fun onListenerDisconnected() {
        prefs().edit()
            .putBoolean("notif_listener_connected", false)
            .putLong("notif_listener_disconnected_ms", System.currentTimeMillis())
            .putString("last_status", "Доступ к уведомлениям отключён. Включите доступ к уведомлениям сахара.")
            .apply()
        try {
            // Asks the system to reconnect the listener; failures are ignored because the status
            // above already reports the disconnect.
            requestRebind(ComponentName(this, CgmNotificationListenerService::class.java))
        } catch (_: Exception) {
        }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null) return
        handleNotification(sbn)
    }

    private fun handleNotification(sbn: StatusBarNotification) {
        try {
            // Notifications without a notification object or extras are skipped silently.
            val n = sbn.notification ?: return
            val extras = n.extras ?: return
            val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
            val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
            val big = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString().orEmpty()
            val sub = extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString().orEmpty()
            val lines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.joinToString(" ") { it.toString() }.orEmpty()
            // The title is kept separate; raw joins four fields with spaces, so empty fields leave
            // padding, e.g. text "5.6" with the rest empty gives "5.6" followed by three spaces.
            val raw = listOf(text, big, sub, lines).joinToString(" ")
            // Diagnostics are saved for every notification, whether or not it yields a reading;
            // the title is cut to 200 characters and the raw text to 800.
            prefs().edit()
                .putBoolean("notif_listener_connected", true)
                .putLong("notif_last_seen_ms", System.currentTimeMillis())
                .putString("notif_last_package", sbn.packageName)
                .putString("notif_last_title", title.take(200))
                .putString("notif_last_raw_text", raw.take(800))
                .apply()

            // A null result means no reading was taken from this notification, and nothing further
            // is written.
            val reading = NotificationGlucoseApi.saveFromText(this, sbn.packageName, title, raw, sbn.postTime)
            if (reading != null) {
                val p = prefs()
                val syncEnabled = p.getBoolean("sync_enabled", false)
                val baseUrl = p.getString("base_url", "https://dia.best").orEmpty().trim().ifBlank { "https://dia.best" }
                val token = p.getString("token", "").orEmpty().trim()
                // The queue size before upload is shown in the status while the upload thread
                // runs.
                val pendingBefore = OfflineReadingQueue.pendingCount(this)

                if (syncEnabled && token.isNotBlank()) {
                    p.edit()
                        .putString("last_status", "Сахар найден: ${reading.valueMmol} ммоль/л. Отправляем в Dia.best...")
                        .putString("last_reading_time", reading.readingTime)
                        .putString("last_value_mmol", reading.valueMmol.toString())
                        .putInt("offline_pending_count", pendingBefore)
                        .apply()

                    // The network flush runs off the callback thread, and each notification that
                    // yields a reading starts its own thread.
                    thread {
                        val flush = OfflineReadingQueue.flush(this, baseUrl, token)
                        // The offline text is chosen only when entries remain and an error was
                        // reported; otherwise the success text shows flush.sent.
                        val statusText = if (flush.pending > 0 && flush.error != null) {
                            "Интернета нет или Dia.best недоступен. Сахар сохранён в телефоне. В очереди: ${flush.pending}."
                        } else {
                            "✅ Передано в Dia.best: ${flush.sent}. Последний сахар: ${reading.valueMmol} ммоль/л"
                        }
                        p.edit()
                            .putString("last_status", statusText)
                            .putString("last_reading_time", reading.readingTime)
                            .putString("last_value_mmol", reading.valueMmol.toString())
                            .putLong("last_success_ms", if (flush.pending == 0) System.currentTimeMillis() else p.getLong("last_success_ms", 0L))
                            .putInt("offline_pending_count", flush.pending)
                            .apply()
                    }
                } else {
                    // Without sync enabled and a token, the reading stays queued and the status
                    // asks the user to connect.
                    p.edit()
                        .putString("last_status", "Сахар сохранён в телефоне: ${reading.valueMmol} ммоль/л. Подключите Bridge к Dia.best, чтобы отправить. В очереди: $pendingBefore.")
                        .putString("last_reading_time", reading.readingTime)
                        .putString("last_value_mmol", reading.valueMmol.toString())
                        .putInt("offline_pending_count", pendingBefore)
                        .apply()
                }
            }
        } catch (e: Exception) {
            markStatus("Ошибка Bridge: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    companion object {
        /**
         * Volatile so that writes from service callbacks are seen by callers of
         * refreshActiveNotifications on other threads.
         */
        @Volatile
        private var current: CgmNotificationListenerService? = null

        /**
         * Принудительно перечитывает уже активные уведомления и запускает передачу.
         */
        fun refreshActiveNotifications(context: Context): Boolean {
            val service = current
            if (service == null) {
                try {
                    NotificationListenerService.requestRebind(ComponentName(context, CgmNotificationListenerService::class.java))
                } catch (_: Exception) {
                }
                // Returns false when no instance is live, even though a rebind was requested.
                return false
            }
            val p = context.getSharedPreferences("diabest_bridge", Context.MODE_PRIVATE)
            val beforeSeen = p.getLong("notif_last_time_ms", 0L)
            return try {
                // handleNotification runs synchronously here, but uploads start on their own
                // threads, so the result says nothing about upload success.
                service.activeNotifications?.forEach { sbn -> service.handleNotification(sbn) }
                val afterSeen = p.getLong("notif_last_time_ms", 0L)
                // The result is true if the timestamp moved during the rescan, or if it is at most
                // 30 minutes (1,800,000 ms) old. For example, an unchanged value from 10 minutes
                // ago gives true, and one from 31 minutes ago gives false.
                afterSeen > beforeSeen || (afterSeen > 0L && System.currentTimeMillis() - afterSeen <= 30 * 60_000L)
            } catch (e: Exception) {
                service.markStatus("Ошибка чтения активных уведомлений: ${e.message ?: e.javaClass.simpleName}")
                false
            }
        }
    }
}
