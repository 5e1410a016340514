package unnamed

import android.os.Handler
import android.os.Looper
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.ui.HomeActivity
import java.lang.ref.WeakReference

/**
 * Routes the home activity's lifecycle, back and home events to the launcher, and ticks its
 * listeners once a minute while the activity is started.
 */
class LauncherController(private val mainViewModel: MainViewModel) {

    interface LifecycleListener {
        fun onWake(time: Long) {}
        fun onPause() {}
        fun onStop() {}
    }

    interface Listener {
        fun onTick(time: Long) {}
        fun onDetach() {}
        fun onPackagesReady(packageUser: Long) {}
        fun onCleared() {}
    }

    private val lifecycleListeners = ArrayList<LifecycleListener>()
    private val listeners = ArrayList<Listener>()
    /**
     * Ticks run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Weak, so the controller does not keep a destroyed activity alive.
     */
    private var activity = WeakReference<HomeActivity>(null)
    private val tick = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            // Iterates a copy, so a listener may add or remove listeners inside its callback
            // without ConcurrentModificationException.
            listeners.toList().forEach { it.onTick(now) }
            // Reschedules itself each minute until removeCallbacks stops it in onStop or
            // onDestroy.
            handler.postDelayed(this, TICK_INTERVAL)
        }
    }

    fun addListener(listener: LifecycleListener) {
        lifecycleListeners.add(listener)
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: LifecycleListener) {
        lifecycleListeners.remove(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * Tells the listeners that the items of this user serial are loaded.
     */
    fun onPackagesReady(packageUser: Long) {
        listeners.toList().forEach { it.onPackagesReady(packageUser) }
    }

    fun onCreate() {
        mainViewModel.screenManager.switchToHomeScreen()
    }

    fun onStart(activity: HomeActivity) {
        this.activity = WeakReference(activity)
        val now = System.currentTimeMillis()
        lifecycleListeners.toList().forEach { it.onWake(now) }
        // Drops any pending tick first, so repeated onStart calls leave only one chain running.
        handler.removeCallbacks(tick)
        // Ticks at once on start, then every TICK_INTERVAL.
        tick.run()
    }

    fun onStop() {
        handler.removeCallbacks(tick)
        // a paused screen takes in changes made while the launcher is away (onResume resumes it)
        mainViewModel.screenManager.currentLauncherScreen.pause()
        lifecycleListeners.toList().forEach {
            // Each lifecycle listener gets onPause before its own onStop.
            it.onPause()
            it.onStop()
        }
    }

    fun onDestroy() {
        handler.removeCallbacks(tick)
        listeners.toList().forEach { it.onDetach() }
    }

    /**
     * Closes an open dialog or menu first; otherwise goes back to the home screen.
     */
    fun onBackPressed() {
        val menu = activity.get()?.pendingMenu
        if (menu != null) {
            menu.requestDismiss()
        } else {
            navigateBack(false)
        }
    }

    fun navigateBack(force: Boolean) {
        mainViewModel.screenManager.showScreen(mainViewModel.screenManager.homeScreen, force)
    }

    /**
     * Home pressed while the launcher was already in front returns to the home screen.
     */
    fun onHomeIntent(activity: HomeActivity, resetPosition: Boolean) {
        // Without resetPosition the intent changes nothing.
        if (resetPosition) {
            navigateBack(true)
            mainViewModel.screenManager.homeScreen.onHomeReturned()
        }
    }

    companion object {
        /**
         * One minute in milliseconds.
         */
        private const val TICK_INTERVAL = 60_000L
    }
}
