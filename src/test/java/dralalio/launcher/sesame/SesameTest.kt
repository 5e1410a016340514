/*
 * Checks SesameManager with the Sesame package absent and then present, on top of a launcher
 * started under Robolectric with apps registered in the shadow package manager and LauncherApps.
 * Each test clears the static view model around itself, gets one through
 * LauncherApplication[context] and builds its own SesameManager on it. With the package present,
 * enabling the preference takes two handlePreference calls around an asynchronous consent that
 * checks the switch. Only after that do search results and pinning work, and the pinned shortcut
 * shows up in the save store.
 */
package dralalio.launcher.sesame

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.widget.Switch
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Search through the Sesame app, with the bridge stand-in of stubs/. */
@RunWith(RobolectricTestRunner::class)
class SesameTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Every test activity is registered under this handle, the calling process's user.
     */
    private val user = Process.myUserHandle()

    /** Robolectric terminates the application after each test: the database may still be opening in the
     * background then, and closing it there deadlocks inside Room, so the view model is let go first. */
    @After
    fun closeNothingOnTeardown() = ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)

    /**
     * Clearing the field before the test as well means no view model left by an earlier test is
     * still set when this one starts.
     */
    @Before
    fun forgetViewModel() {
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
    }

    /**
     * Registers the package and one exported activity named packageName + ".Main" in both shadows,
     * with a fixed install time of 1000.
     */
    private fun installApp(packageName: String, label: String) {
        val appInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
        val activity = ActivityInfo().apply {
            this.packageName = packageName; name = "$packageName.Main"; nonLocalizedLabel = label; applicationInfo = appInfo; exported = true
        }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName; applicationInfo = appInfo; activities = arrayOf(activity); firstInstallTime = 1000
        })
        // Built by reflection from a LauncherActivityInfoInternal that wraps the activity and this
        // user.
        val info = ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, context),
            ClassParameter.from(LauncherActivityInfoInternal::class.java, LauncherActivityInfoInternal(activity, null, user)))
        shadowOf(context.getSystemService(LauncherApps::class.java)).addActivity(user, info)
    }

    /**
     * Up to 1000 rounds of idling the main looper, checking and sleeping 10 ms, so it fails after
     * about ten seconds.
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
    fun withoutSesameSearchHasNoSesameResults() {
        // Only a calculator is installed; the Sesame package is absent.
        installApp("com.example.calculator", "Calculator")
        val mainViewModel = LauncherApplication[context]
        val sesame = SesameManager(mainViewModel)
        // A single idle runs the work posted so far, without waiting for the launcher to finish
        // loading.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(sesame.isAvailable())
        assertNull(sesame.search("calc", null))
        assertTrue(sesame.getSesameShortcuts().isEmpty())
        // Turning the preference off returns true even though Sesame is absent.
        assertTrue(sesame.handlePreference(false, Switch(context)))
    }

    @Test
    fun withSesameOnSearchListsItsMatchesAndPinningAddsASesameShortcut() {
        // Installing this package is the only setup that differs from the first test.
        installApp("ninja.sesame.app.edge", "Sesame")
        installApp("com.example.calculator", "Calculator")
        val mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.isLoaded }
        val sesame = SesameManager(mainViewModel)
        val switch = Switch(context)
        // Sesame asks for consent first: the switch is turned on by its answer.
        assertFalse(sesame.handlePreference(true, switch))
        // The answer arrives later through the main looper, so the test polls for the switch
        // instead of asserting at once.
        waitUntil { switch.isChecked }
        // The second call, made after consent, returns true.
        assertTrue(sesame.handlePreference(true, switch))
        assertTrue(sesame.isAvailable())

        // The stand-in matches the labels the device reports for its launchable activities.
        val found = sesame.search("calc", null)!!.shortcutResults
        // The query "calc" matches only the calculator; Sesame's own entry is not among the
        // results.
        assertEquals(listOf("com.example.calculator"), found.map { it.packageName })
        assertTrue(sesame.search("nothing-like-this", null)!!.shortcutResults.isEmpty())

        // Pinning the single match must put a shortcut into the save store whose label equals the
        // result's plainLabel.
        mainViewModel.shortcutManager.pinSesameShortcut(found.single())
        waitUntil { mainViewModel.saveStore.getShortcuts().any { it.label == found.single().plainLabel } }
    }
}
