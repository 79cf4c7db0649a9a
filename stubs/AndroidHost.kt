// The host's part of the start command: Robolectric plays Android here. It starts the GlucoSync
// stand-in, points the base_url setting at it, launches the app's launcher activity through the
// manifest and prints what the screen shows. Run: mvn -q test -Dtest=AndroidHost
package stubs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AndroidHost {
    @Test
    fun start() {
        val server = GlucoSyncServer().start()
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("diabest_bridge", 0).edit().putString("base_url", server.baseUrl).apply()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        println("== ${activity.title} (GlucoSync stand-in at ${server.baseUrl})")
        show(activity.window.decorView.findViewById(android.R.id.content))
        server.stop()
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        when (view) {
            is EditText -> println("[${view.text.ifEmpty { view.hint }}]")
            is Button -> println("(${view.text})")
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
            is ViewGroup -> (0 until view.childCount).forEach { show(view.getChildAt(it)) }
        }
    }
}
