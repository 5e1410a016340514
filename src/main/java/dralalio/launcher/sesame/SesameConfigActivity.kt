package dralalio.launcher.sesame

import android.app.Activity
import unnamed.Log

/** An activity that logs its creation and closes immediately */
class SesameConfigActivity : Activity() {
    /** init block runs in the constructor */
    init {
        // Logged from the constructor, before any lifecycle callback runs.
        Log.log("SESAME_CONFIG")
        finish()
    }
}
