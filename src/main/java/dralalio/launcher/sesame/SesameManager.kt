package dralalio.launcher.sesame

import android.content.Intent
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.PackageUserKey
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.LauncherUtils2
import android.widget.CompoundButton
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ninja.sesame.lib.bridge.v1.IntegrationOnComplete
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SesameFrontend
import ninja.sesame.lib.bridge.v1.SesameInitOnComplete
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.SuggestOnComplete
import unnamed.AppDetails
import unnamed.ErrorReporter
import unnamed.Log
import unnamed.ShortcutWrapper

/**
 * Provides a manager between this app and the `Sesame API Library`, working on behalf of
 * the [MainViewModel] passed in the constructor.
 */
class SesameManager(val mainViewModel: MainViewModel) : SesameInitOnComplete, CoroutineScope {
    /** Whether the Sesame integration has been enabled in this app. */
    private var isConnected = mainViewModel.prefs.getBoolean("dralalio.launcher.key.SESAME_INTEGRATION", false)

    init {
        SesameFrontend.init(mainViewModel.context, this)
    }

    /**
     * The custom dialog is set again on every connect.
     */
    override fun onConnect() = updateDialog()

    override fun onDisconnect() {}

    /**
     * Replaces Sesame's integration dialog with this app's own layout,
     * as long as the frontend is connected.
     */
    private fun updateDialog() {
        // Skips launching a coroutine when no frontend is connected.
        if (!isFrontendConnected) return
        GlobalScope.launch {
            withContext(LauncherUtils.dispatcher) {
                // Checked again because the frontend can disconnect before the coroutine runs.
                if (!isFrontendConnected) return@withContext

                // change the default dialog to one that's native to our app
                SesameFrontend.setIntegrationDialog(
                    mainViewModel.context,
                    R.layout.dialog_sesame_confirmation,
                    R.id.button_negative,
                    R.id.button_positive
                )
                Log.log("set integration dialog")
            }
        }
    }

    /**
     * Returns Sesame's app config [Intent] for the given package, or null when Sesame
     * isn't ready or the package isn't installed for its user.
     */
    fun getIntent(packageUser: PackageUserKey): Intent? {
        // Null whenever Sesame is not ready or the package is not installed for that user.
        return if (!isAvailable() || !mainViewModel.userManager.isInstalled(packageUser)) {
            null
        } else SesameFrontend.createAppConfigIntent(packageUser.packageName)
    }

    fun search(query: String, complete: SuggestOnComplete?): SearchResults? {
        // Without a ready connection no search runs and null is returned.
        if (!isAvailable()) {
            return null
        }

        return SesameFrontend.search(query, 0, 8, false, complete, 4)
    }

    /**
     * Add package auth information to an `Intent` and launch it.
     */
    fun handleIntent(intent: Intent) {
        val context = mainViewModel.context
        // The auth data must be added to the intent before it is started.
        SesameFrontend.addPackageAuth(context, intent)
        context.startActivity(intent)
    }

    fun runShortcut(sesameShortcut: SesameShortcut) {
        val context = mainViewModel.context
        // A false result from runAction shows the generic error.
        if (!SesameFrontend.runAction(context, sesameShortcut.actions.asList())) {
            ErrorReporter.showUnknownError(mainViewModel.context)
        }
    }

    /**
     * Enable or disable the Sesame integration. When Sesame still has to ask the user,
     * the [preference] is updated with the user's reply and false is returned.
     */
    fun handlePreference(enabled: Boolean, preference: CompoundButton): Boolean {
        if (!LauncherUtils.isPackageInstalled(mainViewModel.context, "ninja.sesame.app.edge")) {
            // Report that Sesame is not installed on this device
            Toast.makeText(mainViewModel.context,
                    "Sesame not installed",
                    Toast.LENGTH_SHORT).show()
            // Without Sesame installed, an enable request is refused (false) and a disable request
            // is accepted (true).
            return !enabled
        }

        return if (enabled) {
            // If Sesame already allows integration, connect now. Otherwise Sesame asks the user
            // and replies through IntegrationCallback. Returning false leaves the preference
            // unchanged until that reply.
            if (SesameFrontend.getIntegrationState(mainViewModel.context)) {
                setConnected(true)
                true
            } else {
                SesameFrontend.setIntegrationState(mainViewModel.context, enabled, IntegrationCallback(preference))
                false
            }
        } else {
            // Disabling only clears the local flag. Sesame's integration state is left as it is.
            setConnected(false)
            true
        }
    }

    /** Updates the local connection flag */
    private fun setConnected(connected: Boolean) {
        // The flag is only written when the value changes.
        if (connected != isConnected) {
            isConnected = connected
            mainViewModel.prefs.edit().putBoolean("dralalio.launcher.key.SESAME_INTEGRATION", connected).apply()
        }
    }

    /**
     * Retrieve a list of up to 512 app-shortcuts that have been recently used.
     */
    fun getShortcuts(): List<SesameShortcut> =
        SesameFrontend.getRecentAppShortcuts(null, true, 512)

    fun findShortcut(sesameShortcut: SesameShortcut): AppDetails? {
        // Shortcut info needs API 25 or higher. Older devices always get null.
        if (!LauncherUtils2.sdkAtLeast25) {
            return null
        }

        return SesameFrontend.getShortcutInfo(mainViewModel.context, sesameShortcut)?.let {
            ShortcutWrapper(mainViewModel, it)
        }
    }

    /**
     * Needs both the local flag and a live frontend connection.
     */
    fun isAvailable(): Boolean = isConnected && isFrontendConnected

    fun getSesameShortcuts(): List<SesameShortcut> {
        return if (!isAvailable()) {
            emptyList()
        } else {
            // At most 4 recent apps followed by at most 4 recent shortcuts, so 8 items at most,
            // apps first.
            val apps = SesameFrontend.getRecentApps(4)
            val shortcuts = SesameFrontend.getRecentAppShortcuts(null, true, 4)
            apps + shortcuts
        }
    }

    private class IntegrationCallback(val preference: CompoundButton) : IntegrationOnComplete {
        /**
         * Called by Sesame after [SesameFrontend.setIntegrationState] with the user's reply.
         */
        override fun onComplete(enabled: Boolean) {
            // Stores the user's reply in the preference. The connection flag is not touched here.
            preference.isChecked = enabled
        }
    }

    private val isFrontendConnected: Boolean
        get() = SesameFrontend.isConnected()

    /**
     * Coroutines launched in this scope run on the IO dispatcher.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO
}
