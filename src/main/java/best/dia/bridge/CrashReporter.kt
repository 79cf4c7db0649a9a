/*
 * Captures uncaught exceptions into the shared preferences file and later uploads the stored
 * report as a bridge status. install wraps the existing default handler and writes the report
 * before passing the throwable on. sendPendingIfAny, called later with server details, sends the
 * report on a daemon thread and deletes it only if the push does not throw. One pending report is
 * kept, so a new crash overwrites the previous one.
 */
package best.dia.bridge

import android.content.Context
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.concurrent.thread

object CrashReporter {
    private const val PREFS = "diabest_bridge"
    private const val KEY_PENDING = "pending_crash_text"
    private const val KEY_PENDING_TIME = "pending_crash_time"

    fun install(context: Context) {
        val appCtx = context.applicationContext
        // Kept so the earlier handler still receives the crash after the report is stored.
        val oldHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val sw = StringWriter()
                throwable.printStackTrace(PrintWriter(sw))
                // A header with time, thread name and exception class, then the full stack trace,
                // all cut to 3500 characters; a 500-character copy also goes to last_error_text.
                val text = buildString {
                    append("APP CRASH ")
                    append(System.currentTimeMillis())
                    append(" thread=")
                    append(thread.name)
                    append(" ")
                    append(throwable.javaClass.name)
                    append(": ")
                    append(throwable.message ?: "")
                    append("\n")
                    append(sw.toString())
                }.take(3500)
                appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_PENDING, text)
                    .putLong(KEY_PENDING_TIME, System.currentTimeMillis())
                    .putString("last_error_text", text.take(500))
                    .putLong("last_error_ms", System.currentTimeMillis())
                    // Written at once: the previous handler may end the process right after.
                    .commit()
            } catch (_: Exception) {
            }
            // Runs even if storing failed, because the catch above swallows errors.
            oldHandler?.uncaughtException(thread, throwable)
        }
    }

    fun sendPendingIfAny(context: Context, baseUrl: String, token: String) {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val pending = p.getString(KEY_PENDING, "")?.trim().orEmpty()
        // Nothing is sent when there is no stored report or either server detail is blank.
        if (pending.isBlank() || baseUrl.isBlank() || token.isBlank()) return
        thread(name = "diabest-crash-report", isDaemon = true) {
            try {
                // Only the first 380 characters of the stored report are sent.
                ReadingSyncApi.pushBridgeStatus(
                    baseUrl,
                    token,
                    true,
                    pending.take(380),
                    ""
                )
                p.edit().remove(KEY_PENDING).remove(KEY_PENDING_TIME).apply()
            } catch (_: Exception) {
                // Если сервер недоступен, оставим crash в preferences для следующей попытки.
            }
        }
    }
}
