/*
 * Sets up leak detection, debug logging and StrictMode on debuggable builds, and keeps one lazily
 * built MainViewModel in the companion, reached from any Context as LauncherApplication[context].
 * The first get builds the view model from the application context and then calls init().
 * onTerminate destroys and clears it, so a later get builds a fresh one.
 */
package dralalio.launcher.core

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.StrictMode
import dralalio.launcher.util.detectAlmostAll
import com.squareup.leakcanary.LeakCanary
import timber.log.Timber

class LauncherApplication : Application() {
    companion object {
        @SuppressLint("StaticFieldLeak")
        private var mainViewModel: MainViewModel? = null

        var isDebuggable = false; private set

        /**
         * The context must be non-null only on the first call. Later calls ignore it and return
         * the stored instance.
         */
        operator fun get(context: Context?): MainViewModel {
            if (mainViewModel == null) {
                mainViewModel = MainViewModel(context!!.applicationContext)
                // init() runs once the instance is stored, so objects built there can reach it here.
                mainViewModel!!.init()
            }
            return mainViewModel as MainViewModel
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Tests the FLAG_DEBUGGABLE bit of the manifest flags, so any nonzero AND result means the
        // build is debuggable.
        isDebuggable = 0 != applicationInfo.flags.and(ApplicationInfo.FLAG_DEBUGGABLE)
        if (isDebuggable) {
            // LeakCanary's own analyzer process returns here, so it skips the leak, logging and
            // StrictMode setup.
            if (LeakCanary.isInAnalyzerProcess(this))
                return
            LeakCanary.install(this)
            Timber.plant(Timber.DebugTree())
            // Disk reads and writes are allowed on the thread. Every other detected violation is
            // logged and shown as a dialog.
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .permitDiskReads()
                    .permitDiskWrites()
                    .penaltyLog()
                    .penaltyDialog()
                    .build())
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().also {
                it.detectAlmostAll()
            }.penaltyLog().build())
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        mainViewModel?.destroy()
        mainViewModel = null
    }
}
