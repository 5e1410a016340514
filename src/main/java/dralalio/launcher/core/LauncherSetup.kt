/*
 * Decides at construction whether this is a first run or an update, from a stored boot state, and
 * records which preference version was last saved. A first run creates a SetupHelper loader, and
 * attachHomeActivity then hands it to a FirstStartController. initialize() then either starts that
 * loader or runs preference migrations from storedVersion up to currentVersion and loads settings.
 * Both paths then reset screens, reload shortcuts and apply settings.
 */
package dralalio.launcher.core

import android.content.SharedPreferences
import dralalio.launcher.savesystem.RemoteConfigHelper
import dralalio.launcher.ui.FirstStartController
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.LauncherUtils2
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.SystemStateStore
import unnamed.ReinitItemInfoTask
import unnamed.MigrateDatabaseTask
import unnamed.SetupHelper

class LauncherSetup(private val mainViewModel: MainViewModel) {

    private val preferences: SharedPreferences = mainViewModel.prefs
    private val currentVersion = 168
    private val storedVersion: Int

    var loader: SetupHelper? = null
    var isLoaded: Boolean = false

    init {
        val bootState = preferences.getInt("dralalio.launcher.key.BOOT_STATE", 0)
        // A stored 0 counts as a fresh install. For example, a missing key stores and returns 168,
        // so storedVersion equals currentVersion and no migration runs.
        storedVersion = preferences.getInt("dralalio.launcher.key.VERSION_NAME", 0).takeIf { it != 0 } ?: let {
            preferences.edit().putInt("dralalio.launcher.key.VERSION_NAME", currentVersion).apply()
            currentVersion
        }

        // Boot state 0 takes the first-run path and 1 the update path. Any other value throws.
        when (bootState) {
            0 -> initFirstRun()
            1 -> runUpdateTask()
            else -> throw SwitchCaseException(bootState)
        }
    }

    /**
     * The blocks add up. An oldVersion of 150 runs the 153, 157 and 161 blocks in that order.
     * Preference edits are applied together at the end, but resetInitialization and
     * ReinitItemInfoTask run at once.
     */
    private fun migratePreferences(oldVersion: Int, newVersion: Int) {
        val editor = preferences.edit()

        if (oldVersion <= 119)
            editor.remove("dralalio.launcher.key.HIGH_USAGE_COUNT")
        if (oldVersion <= 120)
            mainViewModel.shortcutManager.resetInitialization()
        // Only below SDK 25 is an earlier shortcut initialization moved over to the other flag.
        if (oldVersion <= 125 && !LauncherUtils2.sdkAtLeast25 &&
                preferences.getBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)) {
            editor.putBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", true)
            editor.putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
        }
        if (oldVersion <= 136) {
            editor.putBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", false)
            editor.putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
            ReinitItemInfoTask(mainViewModel, 2)
        }
        if (oldVersion <= 140) {
            editor.putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
        }
        if (oldVersion <= 153) {
            editor.putBoolean("dralalio.launcher.key.WEATHER_ALLOW_LEGACY", true)
        }
        if (oldVersion <= 157) {
            editor.remove("dralalio.launcher.key.CHANGELOG_VERSION_CODE")
            editor.putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 156)
        }
        if (oldVersion <= 161) {
            editor.putBoolean("dralalio.launcher.key.NEW_YEAR_SPECIAL", true)
        }

        // place migration methods above this line and increment currentVersion
        editor.putInt("dralalio.launcher.key.VERSION_NAME", newVersion)
        editor.apply()
    }

    /**
     * The loader is set here, before initialize(), so that initialize skips migrations and starts
     * the loader instead of loading settings.
     */
    private fun initFirstRun() {
        loader = SetupHelper(mainViewModel, false)
        runUpdateTask()
        mainViewModel.screenManager.setTransitionsLocked(true)
    }

    private fun runUpdateTask() {
        mainViewModel.saveStore.clearCache()
        MigrateDatabaseTask().execute(mainViewModel)
    }

    fun attachHomeActivity(homeActivity: HomeActivity) {
        loader?.let {
            FirstStartController(mainViewModel, homeActivity, it)
        }
    }

    fun initialize() {
        isLoaded = true

        // Migrations run only on the update path and only when the stored and current versions
        // differ.
        if (loader == null && storedVersion != currentVersion)
            migratePreferences(storedVersion, currentVersion)

        mainViewModel.launcherApps.reloadShortcuts()
        mainViewModel.screenManager.resetScreens(mainViewModel)
        // The switch to screen 0 happens only on the update path.
        if (loader == null) {
            mainViewModel.screenManager.switchToScreen(0, true)
        }
        mainViewModel.screenManager.screenAdapter.attach(mainViewModel)

        if (loader != null) {
            loader!!.requestStart()
        } else {
            mainViewModel.settings.loadSettings()
            mainViewModel.wallpaper.loadUseBlackTheme()
        }

        // Reinitialization runs whenever SystemStateStore reports a change, on either path.
        if (SystemStateStore(mainViewModel).isStateChanged()) {
            ReinitItemInfoTask(mainViewModel, 1)
        }

        mainViewModel.settings.applySettings()
        mainViewModel.launcherController.onPackagesReady(mainViewModel.userManager.currentSerial)
        RemoteConfigHelper.fetchRemoteConfig(mainViewModel)
    }

    fun getLastUpdatedDbTime(): Long {
        val time = preferences.getLong("dralalio.launcher.key.LAST_UPDATED_DB_TIME", 0)
        // A stored 0 means no time was ever recorded, so the first call stores the current time
        // and returns it.
        return time.takeIf { it != 0L } ?: updateLastUpdatedDbTime()
    }

    fun updateLastUpdatedDbTime(): Long {
        val now = System.currentTimeMillis()
        preferences.edit().putLong("dralalio.launcher.key.LAST_UPDATED_DB_TIME", now).apply()
        return now
    }

    /**
     * Builds a loader with the flag set to true and locks transitions on that loader's screen
     * manager. Any loader already stored is replaced.
     */
    fun createLoaderWithDefaults() {
        val loader = SetupHelper(mainViewModel, true)
        loader.launcher.screenManager.setTransitionsLocked(true)
        this.loader = loader
    }
}
