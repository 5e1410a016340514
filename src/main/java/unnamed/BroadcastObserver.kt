/*
 * Listens for system broadcasts for a MainViewModel and turns them into launcher updates. attach
 * must run first: it stores the view model and its context, registers this object for disposal,
 * and re-registers a fresh Receiver, whose onReceive forwards to handleIntent. The set of actions
 * depends on the SDK level. Below API 26 the legacy install-shortcut action is also registered
 * separately, with a sender permission. onDestroy and unregisterReceiver drop the current
 * receiver, so a later attach does not leave two registered.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.UserHandle
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.LauncherUtils2
import dralalio.launcher.util.SystemStateStore

class BroadcastObserver : LauncherController.LifecycleListener, MainViewModel.Disposable {

    inner class Receiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            handleIntent(context, intent)
        }
    }

    /**
     * Null when nothing is registered; unregisterReceiver checks it, so calling it before attach
     * never touches the uninitialized context.
     */
    private var receiver: BroadcastReceiver? = null
    private lateinit var mainViewModel: MainViewModel
    private lateinit var context: Context

    private fun registerReceiver() {
        receiver = Receiver()
        IntentFilter().apply {
            addAction(Intent.ACTION_LOCALE_CHANGED)
            // Wallpaper and artwork change actions are only registered below API 27, which is why
            // handleIntent asserts that level for them.
            if (!LauncherUtils2.sdkAtLeast27) {
                addAction(Intent.ACTION_WALLPAPER_CHANGED)
                addAction("com.google.android.apps.muzei.ACTION_ARTWORK_CHANGED")
            }
            addAction(Intent.ACTION_MANAGED_PROFILE_ADDED)
            addAction(Intent.ACTION_MANAGED_PROFILE_REMOVED)
            if (LauncherUtils2.sdkAtLeast24) {
                addAction(Intent.ACTION_MANAGED_PROFILE_AVAILABLE)
                addAction(Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE)
                addAction(Intent.ACTION_MANAGED_PROFILE_UNLOCKED)
            }
            context.registerReceiver(receiver, this)
        }
        // The same receiver gets a second registration here; one Context.unregisterReceiver call
        // removes all of its filters.
        if (!LauncherUtils2.sdkAtLeast26) {
            context.registerReceiver(
                receiver,
                IntentFilter("com.android.launcher.action.INSTALL_SHORTCUT"),
                "com.android.launcher.permission.INSTALL_SHORTCUT",
                null
            )
        }
    }

    override fun onDestroy() {
        unregisterReceiver()
    }

    @Suppress("DEPRECATION")
    fun handleIntent(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_LOCALE_CHANGED -> {
                Log.debug("ACTION_LOCALE_CHANGED")
                // Refresh work runs only when SystemStateStore reports a change, so a locale
                // broadcast with no difference does nothing.
                val stateDiff = SystemStateStore(mainViewModel).isStateChanged()
                if (stateDiff) {
                    mainViewModel.widgetRouter.weatherWidget?.refreshCache()
                    ReinitItemInfoTask(mainViewModel, 1)
                }
            }
            Intent.ACTION_WALLPAPER_CHANGED,
            "com.google.android.apps.muzei.ACTION_ARTWORK_CHANGED" -> {
                // check throws IllegalStateException if one of these actions arrives on API 27 or
                // later.
                check(!LauncherUtils2.sdkAtLeast27)
                mainViewModel.wallpaper.checkWallpaperUpdate(true)
            }
            Intent.ACTION_MANAGED_PROFILE_REMOVED,
            Intent.ACTION_MANAGED_PROFILE_ADDED -> {
                mainViewModel.launcherApps.reloadShortcuts()
                mainViewModel.userManager.reload()
            }
            Intent.ACTION_MANAGED_PROFILE_AVAILABLE,
            Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE,
            Intent.ACTION_MANAGED_PROFILE_UNLOCKED -> {
                val user = intent.getParcelableExtra<UserHandle>(Intent.EXTRA_USER)
                when (intent.action) {
                    Intent.ACTION_MANAGED_PROFILE_AVAILABLE -> Unit
                    Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE -> Unit

                    Intent.ACTION_MANAGED_PROFILE_UNLOCKED -> Unit
                }
            }
            "com.android.launcher.action.INSTALL_SHORTCUT" -> mainViewModel.shortcutManager.createAndPinLegacyShortcut(intent)
        }
    }

    fun attach(mainViewModel: MainViewModel) {
        this.mainViewModel = mainViewModel
        mainViewModel.addDisposable(this)
        context = mainViewModel.context
        // Unregistering first keeps repeated attach calls from stacking receivers.
        unregisterReceiver()
        registerReceiver()
    }

    fun unregisterReceiver() {
        val receiver = receiver
        if (receiver != null) {
            context.unregisterReceiver(receiver)
            this.receiver = null
        }
    }
}
