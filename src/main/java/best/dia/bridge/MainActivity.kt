/*
 * Drives a single settings screen that connects the phone to a server by email, keeps a foreground
 * sync service running and pushes the newest glucose reading on demand. All state lives in one
 * private SharedPreferences file: the token, sync flag, server URL and email, plus the last
 * status, value, reading time and timestamps that every status line is rebuilt from. Network and
 * reading work runs on plain worker threads, and results come back through a callback that is
 * posted to the main thread before any view is touched. Controls are disabled for the whole round
 * trip and re-enabled in every callback path.
 */
package best.dia.bridge

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.health.connect.client.PermissionController
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

class MainActivity : AppCompatActivity() {

  /**
   * Lazy so the preferences are opened on first use after the activity has a context, not while
   * fields are initialised at construction.
   */
  private val prefs: SharedPreferences by lazy { getSharedPreferences("diabest_bridge", MODE_PRIVATE) }

  private var refreshAfterPermission: () -> Unit = {}

  private val requestHcPermissions: ActivityResultLauncher<Set<String>> =
    registerForActivityResult(PermissionController.createRequestPermissionResultContract()) { granted ->
      val ok = granted.containsAll(HealthConnectGlucoseApi.permissions)
      if (prefs.getLong("last_success_ms", 0L) > 0L && prefs.getString("last_value_mmol", "").orEmpty().trim().isBlank()) {
        prefs.edit().putString("last_status", "Подключено. Ждём сахар из уведомлений.").apply()
      } else if (prefs.getLong("last_success_ms", 0L) <= 0L) {
        prefs.edit().putString("last_status", "Подключено. Ждём сахар из уведомлений.").apply()
      }
      refreshAfterPermission()
      // Если разрешения Health Connect выданы не все, открываем настройки доступа к уведомлениям.
      if (!ok) NotificationGlucoseApi.openNotificationSettings(this)
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_main)

    val tvTitle = findViewById<TextView>(R.id.tvTitle)
    val tvSub = findViewById<TextView>(R.id.tvSub)
    val etBaseUrl = findViewById<EditText>(R.id.etBaseUrl)
    val etEmail = findViewById<EditText>(R.id.etEmail)
    val etCode = findViewById<EditText>(R.id.etCode)
    val btnRequestCode = findViewById<Button>(R.id.btnRequestCode)
    val btnVerifyCode = findViewById<Button>(R.id.btnVerifyCode)
    val btnStartSync = findViewById<Button>(R.id.btnStartSync)
    val btnOpenHealthConnect = findViewById<Button>(R.id.btnOpenHealthConnect)
    val btnOpenNotifications = findViewById<Button>(R.id.btnOpenNotifications)
    val btnOpenBattery = findViewById<Button>(R.id.btnOpenBattery)
    val btnCheckNow = findViewById<Button>(R.id.btnCheckNow)
    val btnOpenCabinet = findViewById<Button>(R.id.btnOpenCabinet)
    val tvStatus = findViewById<TextView>(R.id.tvStatus)
    val tvLastData = findViewById<TextView>(R.id.tvLastData)

    // Only the saved value or the built-in default is shown, since the URL field itself is hidden
    // below.
    etBaseUrl.setText(prefs.getString("base_url", "https://glucosync.example").orEmpty())
    etEmail.setText(prefs.getString("email", "").orEmpty())

    // Поля адреса сервера и кода, а также кнопки кода и Health Connect скрыты:
    // пользователь вводит только email.
    etBaseUrl.visibility = View.GONE
    etCode.visibility = View.GONE
    btnRequestCode.visibility = View.GONE
    btnVerifyCode.visibility = View.GONE
    btnOpenHealthConnect.visibility = View.GONE

    // Local wrapper that closes over the views, so handlers and worker callbacks can redraw
    // without passing six views around.
    fun refreshUi() {
      refreshUi(tvTitle, etEmail, btnStartSync, tvStatus, tvLastData, tvSub)
    }

    refreshAfterPermission = { refreshUi() }

    btnOpenHealthConnect.setOnClickListener {
      tvStatus.text = "Откроются настройки батареи. Для GlucoSync Bridge выберите: Разрешить / Не ограничивать / Без ограничений."
    }

    btnOpenNotifications.setOnClickListener {
      openBridgeOwnNotificationPermission(tvStatus)
    }

    // Shows the battery hint together with the last stored status, then picks the target screen.
    // If the app is not yet exempt from battery optimisation, it asks for the exemption directly;
    // otherwise it opens the app details. On failure it falls back to the general optimisation
    // list and then to app details, and this last fallback is not wrapped.
    btnOpenBattery.setOnClickListener {
      val batteryStatus = "Откроются настройки батареи. Для GlucoSync Bridge выберите: Разрешить / Не ограничивать / Без ограничений."
      val extra = lastStatusText()
      tvStatus.text = batteryStatus
      tvLastData.text = extra
      tvLastData.visibility = if (extra.isBlank()) View.GONE else View.VISIBLE
      try {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        val packageUri = Uri.parse("package:$packageName")
        val intent = if (!pm.isIgnoringBatteryOptimizations(packageName)) {
          Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri)
        } else {
          Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
        }
        startActivity(intent)
      } catch (_: Exception) {
        try {
          startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
        } catch (_: Exception) {
          startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        }
      }
    }

    btnOpenCabinet.setOnClickListener {
      openCabinet()
    }

    // Saves the inputs first so the URL used here is also the persisted one. It then re-enables
    // sync, starts the service and runs the read-and-push on a worker thread, because that call
    // blocks.
    btnCheckNow.setOnClickListener {
      saveInputs(etBaseUrl, etEmail)
      val baseUrl = etBaseUrl.text.toString().trim().ifBlank { "https://glucosync.example" }
      val token = token()
      if (token.isBlank()) {
        tvStatus.text = "Сначала введите email и подключите Bridge."
        return@setOnClickListener
      }
      prefs.edit().putBoolean("sync_enabled", true).apply()
      startSyncService()
      setBusy(etEmail, btnStartSync, btnOpenNotifications, btnOpenBattery, btnCheckNow, true)
      tvStatus.text = "Проверяем: ищем последнее уведомление сахара и отправляем в GlucoSync..."
      tvLastData.visibility = View.GONE
      thread {
        tryReadAndPush(baseUrl, token) { msg, openNotification ->
          runOnUiThread {
            setBusy(etEmail, btnStartSync, btnOpenNotifications, btnOpenBattery, btnCheckNow, false)
            refreshUi()
            val extra = lastStatusText()
            // Отсутствие свежего сахара показываем как рабочее состояние моста.
            val isNoFreshSugar = msg.contains("Нет свежего сахара") ||
              msg.contains("Пока не найден сахар") ||
              msg.contains("старше 20")
            val mainMsg = if (isNoFreshSugar) "Мост активен. Передача данных запущена." else msg
            tvStatus.text = mainMsg
            val details = extra.trim()
            // The details line is hidden when it would repeat the main line. For example, if both
            // hold the same success text, only the status shows.
            tvLastData.text = if (details.isNotBlank() && details != mainMsg && details != msg) details else ""
            tvLastData.visibility = if (tvLastData.text.isNullOrBlank()) View.GONE else View.VISIBLE
            if (openNotification) NotificationGlucoseApi.openNotificationSettings(this)
          }
        }
      }
    }

    // The same button has two modes, switched by whether a token is stored, which also decides its
    // label in refreshUi.
    btnStartSync.setOnClickListener {
      saveInputs(etBaseUrl, etEmail)
      val baseUrl = etBaseUrl.text.toString().trim().ifBlank { "https://glucosync.example" }
      val email = etEmail.text.toString().trim()
      val token = token()

      if (token.isBlank()) {
        // This is only a minimal shape check: "a@b" passes, while "abc" or a blank field stops
        // here.
        if (email.isBlank() || !email.contains("@")) {
          tvStatus.text = "Введите email от GlucoSync."
          return@setOnClickListener
        }
        setBusy(etEmail, btnStartSync, btnOpenNotifications, btnOpenBattery, btnCheckNow, true)
        tvStatus.text = "Подключаем..."
        thread {
          try {
            // The first element is stored as the token, and the second is a message shown above
            // the push result.
            val out = MobileAuthApi.emailLogin(baseUrl, email)
            // The token and sync flag are saved before the push, so the service and later clicks
            // see a connected state even when the push reports a problem.
            prefs.edit()
              .putString("token", out.first)
              .putBoolean("sync_enabled", true)
              .apply()
            // Сразу после авторизации пробуем прочитать последнее уведомление сахара и отправить его.
            tryReadAndPush(baseUrl, out.first) { msg, openNotification ->
              runOnUiThread {
                setBusy(etEmail, btnStartSync, btnOpenNotifications, btnOpenBattery, btnCheckNow, false)
                startSyncService()
                refreshUi()
                tvStatus.text = "${out.second}\n$msg"
                if (openNotification) NotificationGlucoseApi.openNotificationSettings(this)
              }
            }
          } catch (e: Exception) {
            runOnUiThread {
              setBusy(etEmail, btnStartSync, btnOpenNotifications, btnOpenBattery, btnCheckNow, false)
              tvStatus.text = "Ошибка подключения: ${e.message ?: e.javaClass.simpleName}"
            }
          }
        }
        // Returns immediately because the result arrives later on the worker thread; the branch
        // below is only for an existing token.
        return@setOnClickListener
      }

      prefs.edit().putBoolean("sync_enabled", true).apply()
      startSyncService()
      tvStatus.text = "Сейчас откроется доступ к уведомлениям сахара. Включите GlucoSync Bridge, чтобы он видел уведомления от датчика."
      NotificationGlucoseApi.openNotificationSettings(this)
    }

    // On launch with a stored token and sync on, the service is restarted and the cabinet screen
    // opened. An intent extra show_bridge=true keeps the user on this screen instead.
    if (isSyncEnabled && token().isNotBlank()) {
      startSyncService()
      if (!intent.getBooleanExtra("show_bridge", false)) {
        openCabinet()
      }
    }
    refreshUi()
  }

  /**
   * Runs on every return to the screen, not just creation. A service that is already running is
   * simply started again with the same action.
   */
  override fun onResume() {
    super.onResume()
    // Если Bridge уже подключён, при каждом открытии экрана отправляем отложенные отчёты о сбоях и запускаем сервис.
    try {
      val enabled = prefs.getBoolean("sync_enabled", false)
      val token = prefs.getString("token", "").orEmpty().trim()
      val baseUrl = prefs.getString("base_url", "").orEmpty().trim()
      // base_url is written only by saveInputs, so before the first button press it is blank and
      // this whole block is skipped.
      if (enabled && token.isNotBlank() && baseUrl.isNotBlank()) {
        CrashReporter.sendPendingIfAny(this, baseUrl, token)
        val intent = Intent(this, SyncForegroundService::class.java).apply {
          action = "best.dia.bridge.action.START"
        }
        ContextCompat.startForegroundService(this, intent)
      }
    } catch (_: Exception) {
    }
  }

  /**
   * A blank URL is replaced by the default here, so this method never stores an empty base_url.
   */
  private fun saveInputs(etBaseUrl: EditText, etEmail: EditText) {
    prefs.edit()
      .putString("base_url", etBaseUrl.text.toString().trim().ifBlank { "https://glucosync.example" })
      .putString("email", etEmail.text.toString().trim())
      .apply()
  }

  /**
   * Returns "" when no token was saved; callers treat blank as not connected.
   */
  private fun token(): String = prefs.getString("token", "").orEmpty().trim()

  private val isSyncEnabled: Boolean get() = prefs.getBoolean("sync_enabled", false)

  /**
   * The value and reading time are stored even when nothing was sent. last_success_ms moves only
   * when sent is true; otherwise the previous timestamp is kept, so lastStatusText can still
   * report an earlier success.
   */
  private fun saveLastPush(reading: JugglucoLocalApi.Reading, msg: String, sent: Boolean) {
    prefs.edit()
      .putString("last_status", msg)
      .putString("last_reading_time", reading.readingTime)
      .putString("last_value_mmol", reading.valueMmol.toString())
      .putLong("last_success_ms", if (sent) System.currentTimeMillis() else prefs.getLong("last_success_ms", 0L))
      .apply()
  }

  /**
   * The last value and success time are left alone, so a stored success still outranks this
   * message in lastStatusText.
   */
  private fun saveLastError(msg: String) {
    prefs.edit()
      .putString("last_status", msg)
      .putLong("last_error_ms", System.currentTimeMillis())
      .apply()
  }

  /**
   * ContextCompat uses startForegroundService on Android 8+, which requires the service to call
   * startForeground shortly after it starts.
   */
  private fun startSyncService() {
    val intent = Intent(this, SyncForegroundService::class.java).apply {
      action = "best.dia.bridge.action.START"
    }
    ContextCompat.startForegroundService(this, intent)
  }

  private fun stopSyncService() {
    val intent = Intent(this, SyncForegroundService::class.java).apply {
      action = "best.dia.bridge.action.STOP"
    }
    startService(intent)
  }

  private fun openCabinet() {
    startActivity(Intent(this, CabinetActivity::class.java))
  }

  /**
   * Disables the email field and all four action buttons together, so a second request cannot
   * start while one is still running.
   */
  private fun setBusy(
    etEmail: EditText,
    btnStartSync: Button,
    btnOpenNotifications: Button,
    btnOpenBattery: Button,
    btnCheckNow: Button,
    busy: Boolean,
  ) {
    etEmail.isEnabled = !busy
    btnStartSync.isEnabled = !busy
    btnOpenNotifications.isEnabled = !busy
    btnOpenBattery.isEnabled = !busy
    btnCheckNow.isEnabled = !busy
  }

  /**
   * The clickable span runs from where the link text starts to the end of the label, which is
   * exactly the trailing link text. The start >= 0 guard leaves the text plain if it is not found.
   */
  private fun setSubLink(tvSub: TextView) {
    val label = "Передача сахара в glucosync.example"
    val span = SpannableString(label)
    val link = "glucosync.example"
    val start = label.indexOf(link)
    if (start >= 0) {
      val clickable = object : ClickableSpan() {
        override fun onClick(widget: View) {
          startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://glucosync.example/app")))
        }
      }
      span.setSpan(clickable, start, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    tvSub.text = span
    // Without LinkMovementMethod a ClickableSpan never receives taps.
    tvSub.movementMethod = LinkMovementMethod.getInstance()
    tvSub.setLinksClickable(true)
  }

  /**
   * Tries two UTC ISO patterns, with and then without milliseconds. A value lacking milliseconds
   * makes the first parse throw, which is caught, and then matches the second. The first match is
   * reformatted as local "dd.MM HH:mm", and text matching neither pattern is returned trimmed
   * as-is.
   */
  private fun formatPhoneTime(raw: String): String {
    val text = raw.trim()
    if (text.isBlank()) return ""
    val patterns = listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")
    for (pattern in patterns) {
      try {
        val sdf = SimpleDateFormat(pattern, Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val time = sdf.parse(text)
        if (time != null) {
          val out = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())
          out.timeZone = TimeZone.getDefault()
          return out.format(time)
        }
      } catch (_: Exception) {
      }
    }
    return text
  }

  /**
   * Builds up to three lines: a headline, then the value and the phone time when present. A stored
   * success with a non-blank value always wins the headline over any stored status. For example,
   * success time 0, status "Sync error: timeout" and a blank value give one translated error line.
   */
  private fun lastStatusText(): String {
    val status = prefs.getString("last_status", "").orEmpty().trim()
    val value = prefs.getString("last_value_mmol", "").orEmpty().trim()
    val reading = formatPhoneTime(prefs.getString("last_reading_time", "").orEmpty().trim())
    val lines = mutableListOf<String>()
    val lastSuccessMs = prefs.getLong("last_success_ms", 0L)
    val lastErrorMs = prefs.getLong("last_error_ms", 0L)

    // Если последняя передача была успешной, не показываем старую ошибку.
    if (lastSuccessMs > 0L && value.isNotBlank()) {
      lines.add("✅ Последняя передача успешна")
    } else if (status.isNotBlank()) {
      // Translates the English error prefix into the Russian wording used by the rest of the
      // screen.
      val cleanStatus = status.replace("Sync error:", "Ошибка синхронизации:")
      // Отсутствие свежего сахара показываем как рабочее состояние моста.
      val noFreshSugar = cleanStatus.contains("Нет свежего сахара") ||
        cleanStatus.contains("Пока не найден сахар") ||
        cleanStatus.contains("старше 20")
      lines.add(if (noFreshSugar) "Мост активен. Передача данных запущена." else cleanStatus)
    }

    if (value.isNotBlank()) lines.add("Последний сахар: $value ммоль/л")
    if (reading.isNotBlank()) lines.add("Время по телефону: $reading")
    return lines.joinToString("\n")
  }

  /**
   * Rebuilds the title, link, button label, status and details entirely from preferences, so it is
   * safe to call after any state change.
   */
  private fun refreshUi(
    tvTitle: TextView,
    etEmail: EditText,
    btnStartSync: Button,
    tvStatus: TextView,
    tvLastData: TextView,
    tvSub: TextView,
  ) {
    val hasToken = token().isNotEmpty()
    val enabled = isSyncEnabled

    tvTitle.text = "GlucoSync Bridge"
    setSubLink(tvSub)

    etEmail.visibility = View.VISIBLE
    btnStartSync.text = if (hasToken) "Открыть доступ к уведомлениям сахара" else "Подключить"

    // The first matching branch wins: no token shows the email prompt, then sync on shows the
    // active message, else connected-but-idle.
    val baseText = when {
      !hasToken -> "Введите email, который указан при регистрации в GlucoSync."
      enabled -> "Мост активен. Не закрывайте Bridge."
      else -> "Мост подключён. Нажмите кнопку выше для доступа к сахару."
    }

    val extra = lastStatusText()
    tvStatus.text = baseText
    tvLastData.text = extra
    tvLastData.visibility = if (extra.isBlank()) View.GONE else View.VISIBLE
  }

  /**
   * Must run off the main thread because runBlocking waits for the reading; both callers wrap it
   * in thread {}. The reading is always queued before the flush, so a failed send leaves it stored
   * for later delivery.
   */
  private fun tryReadAndPush(baseUrl: String, token: String, after: (String, Boolean) -> Unit) {
    try {
      val reading = runBlocking { BridgeGlucoseApi.readLatest(this@MainActivity) }
      OfflineReadingQueue.enqueue(this, reading)
      val result = OfflineReadingQueue.flush(this, baseUrl, token)
      // The warning appears only when readings remain and an error is reported. Leftover readings
      // without an error still produce the success text.
      val pushMsg = if (result.pending > 0 && result.error != null) {
        "⚠️ Сахар сохранён в телефоне. В очереди: ${result.pending}. Будет отправлено автоматически."
      } else {
        "✅ Проверка успешна. Передано в GlucoSync: ${result.sent}. Сахар: ${reading.valueMmol} ммоль/л"
      }
      // Counts as sent only when the queue is fully drained (pending == 0).
      saveLastPush(reading, pushMsg, result.pending == 0)
      prefs.edit().putInt("offline_pending_count", result.pending).apply()
      after(pushMsg, false)
    } catch (e: Exception) {
      // Any failure, including having no reading, lands here. The second callback argument tells
      // the caller to open listener settings only when this app's notification listener is off.
      val needNotif = !NotificationGlucoseApi.isListenerEnabled(this)
      val msg = if (needNotif) {
        "Нажмите «Разрешить уведомления» для GlucoSync Bridge в настройках телефона."
      } else {
        "Мост активен. Передача данных запущена."
      }
      saveLastError(msg)
      after(msg, needNotif)
    }
  }

  private fun openBridgeOwnNotificationPermission(tvStatus: TextView) {
    tvStatus.text = "Сейчас откроется разрешение уведомлений самого Bridge. Нажмите «Разрешить», чтобы Bridge мог показывать постоянное уведомление и Android не останавливал передачу."
    try {
      // Android 13+ требует отдельное разрешение на показ уведомлений именно для Bridge.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val granted = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
          requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 4402)
          return
        }
      }
    } catch (_: Exception) {
    }
    // Если пользователь уже разрешил, или старая ОС не поддерживает runtime permission, открываем настройки уведомлений приложения.
    try {
      val intent = Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
        putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName)
      }
      startActivity(intent)
    } catch (_: Exception) {
      // Fallback for when the per-app notification settings screen cannot be started.
      startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
    }
  }

}
