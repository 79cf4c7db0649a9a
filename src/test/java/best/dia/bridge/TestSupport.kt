package best.dia.bridge

import android.app.Notification
import android.content.ComponentName
import android.content.SharedPreferences
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.GlucoSyncServer

/** The app with the GlucoSync stand-in running and, once bound, the notification listener. */
abstract class BridgeTest {
    val app = RuntimeEnvironment.getApplication()
    val server = GlucoSyncServer().start()
    var listener: ServiceController<CgmNotificationListenerService>? = null

    @After
    fun stopStandIns() {
        listener?.destroy()
        server.stop()
    }
}

fun prefs(): SharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("diabest_bridge", 0)

/** Runs the main looper, where the app's worker threads post back, until [done] holds. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** A notification of [pkg] as Android hands it to the listener. */
fun cgmNotification(pkg: String, text: String, postTime: Long = System.currentTimeMillis()): StatusBarNotification {
    val app = RuntimeEnvironment.getApplication()
    val n = Notification.Builder(app, "cgm").setContentTitle("Sensor").setContentText(text).build()
    return StatusBarNotification(pkg, pkg, 1, null, 10_001, 0, n, Process.myUserHandle(), null, postTime)
}

/** Grants notification access and binds the listener with [active] notifications showing. */
fun bindListener(vararg active: StatusBarNotification): ServiceController<CgmNotificationListenerService> {
    val app = RuntimeEnvironment.getApplication()
    val component = ComponentName(app, CgmNotificationListenerService::class.java).flattenToString()
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", component)
    val controller = Robolectric.buildService(CgmNotificationListenerService::class.java).create()
    active.forEach { shadowOf(controller.get()).addActiveNotification(it) }
    controller.get().onListenerConnected()
    return controller
}
