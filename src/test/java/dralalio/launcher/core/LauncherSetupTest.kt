/*
 * Each test starts from a fresh MainViewModel, because the static
 * LauncherApplication.mainViewModel is nulled before and after it. The first test checks that the
 * first-start path ends with BOOT_STATE 1 after completeSetup. The second seeds BOOT_STATE 1 and
 * version 150 and checks the preferences the upgrade writes. The third shows that an unknown
 * BOOT_STATE throws SwitchCaseException.
 */
package dralalio.launcher.core

import android.os.Looper
import android.preference.PreferenceManager
import dralalio.launcher.util.SwitchCaseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The launcher's start: LauncherApplication builds the MainViewModel and runs init(), whose
 * LauncherSetup takes the first-start or the upgrade path from BOOT_STATE.
 */
@RunWith(RobolectricTestRunner::class)
class LauncherSetupTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    /** Robolectric terminates the application after each test: the database may still be opening in the
     * background then, and closing it there deadlocks inside Room, so the view model is let go first. */
    @After
    fun closeNothingOnTeardown() = ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)

    @Before
    fun forgetViewModel() {
        // Nulling the field before each test as well keeps a view model left by an earlier test
        // out of LauncherApplication[context].
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
    }

    /**
     * Runs queued main-looper tasks and polls check up to 1000 times with 10 ms sleeps, so about
     * 10 s plus the looper work; the test fails if check never holds.
     */
    private fun waitUntil(check: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    @Test
    fun firstStartRunsSetupAndWritesBootState() {
        val mainViewModel = LauncherApplication[context]
        listOf(mainViewModel.launcherController, mainViewModel.userManager, mainViewModel.screenManager,
            mainViewModel.feedManager, mainViewModel.iconManager, mainViewModel.wallpaper, mainViewModel.toolbarState,
            mainViewModel.homeState, mainViewModel.remoteConfig, mainViewModel.subActionManager,
            mainViewModel.dialogPresenter, mainViewModel.widgetRouter.weatherWidget, mainViewModel.launcherState
        ).forEach { assertNotNull(it) }
        // VERSION_NAME already reads 168 right after the view model is built, before setup
        // finishes.
        assertEquals(168, prefs.getInt("dralalio.launcher.key.VERSION_NAME", 0))

        // On a first start launcherState holds a loader. It must report finished before
        // completeSetup, which then writes BOOT_STATE 1 and clears the loader.
        val setup = mainViewModel.launcherState.loader!!
        waitUntil { setup.finished.value == true }
        setup.completeSetup()
        assertEquals(1, prefs.getInt("dralalio.launcher.key.BOOT_STATE", 0))
        assertNull(mainViewModel.launcherState.loader)
    }

    @Test
    fun secondStartMigratesTheOlderVersionsPreferences() {
        // commit writes synchronously, so the seeded values are stored before LauncherApplication
        // reads them.
        prefs.edit().putInt("dralalio.launcher.key.BOOT_STATE", 1).putInt("dralalio.launcher.key.VERSION_NAME", 150).commit()
        val mainViewModel = LauncherApplication[context]
        // With BOOT_STATE 1 no loader is created, so the test waits for isLoaded instead.
        assertNull(mainViewModel.launcherState.loader)
        waitUntil { mainViewModel.launcherState.isLoaded }

        // The upgrade from 150 rewrites VERSION_NAME to 168, sets CHANGELOG_VERSION_CODE to 156
        // and turns on both flags.
        assertEquals(168, prefs.getInt("dralalio.launcher.key.VERSION_NAME", 0))
        assertEquals(156, prefs.getInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 0))
        assertTrue(prefs.getBoolean("dralalio.launcher.key.WEATHER_ALLOW_LEGACY", false))
        assertTrue(prefs.getBoolean("dralalio.launcher.key.NEW_YEAR_SPECIAL", false))
    }

    @Test(expected = SwitchCaseException::class)
    fun unknownBootStateStopsTheStart() {
        // BOOT_STATE 2 takes neither the first-start nor the upgrade path, so init throws
        // SwitchCaseException, which the Test annotation expects.
        prefs.edit().putInt("dralalio.launcher.key.BOOT_STATE", 2).commit()
        // Built outside LauncherApplication: the start fails before any database exists.
        MainViewModel(context).init()
    }
}
