package dralalio.launcher.sesame

import android.app.Activity
import android.os.Bundle
import unnamed.Log

/** An activity that logs its creation and closes immediately */
class SesameConfigActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.log("SESAME_CONFIG")
        finish()
    }
}
