/*
 * Installs the crash handler once, when the application process starts.
 */
package best.dia.bridge

import android.app.Application

class BridgeApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)
    }
}
