package unnamed

import android.content.SharedPreferences

/**
 * The demo mode switch the /demo command turns on; it is kept in the preferences.
 */
class DemoMode(private val prefs: SharedPreferences) {
    fun enable() {
        // apply writes asynchronously. Nothing in this class ever clears the flag.
        prefs.edit().putBoolean(KEY, true).apply()
    }

    companion object {
        private const val KEY = "dralalio.launcher.key.DEMO_MODE"
    }
}
