/*
 * Tests HomeActivity and its screen manager on apps registered directly with Robolectric's package
 * manager and LauncherApps shadows. startHome installs three apps, waits for the first-run loader,
 * completes setup and starts the activity by the HOME intent. The tests then switch screens
 * through the view model, type into the toolbar SearchView, run slash commands, post a home event
 * and change the 12/24-hour setting. waitUntil idles the main looper between checks, and on
 * timeout describe reports the screen, the shown items and the stored counts, since the app list
 * loads on background threads.
 */
package dralalio.launcher.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.provider.Settings
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.stream.NiagaraStreamActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import unnamed.AllAppsScreen
import unnamed.ItemProvider
import unnamed.ScreenBase
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The home screen through its own classes: HomeActivity started by the HOME intent over the
 * screen manager, the search page fed by the toolbar's search view, and the debug commands.
 */
@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Robolectric terminates the application after each test: the database may still be opening in the
     * background then, and closing it there deadlocks inside Room, so the view model is let go first. */
    @After
    fun closeNothingOnTeardown() = ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)

    @Before
    fun forgetViewModel() {
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
    }

    private fun installApp(packageName: String, label: String) {
        // The same label goes on both the application and the activity, and the activity is
        // exported.
        val appInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
        val activity = ActivityInfo().apply {
            this.packageName = packageName; name = "$packageName.Main"; nonLocalizedLabel = label; applicationInfo = appInfo; exported = true
        }
        // Installs the package in the shadow package manager with a fixed firstInstallTime.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName; applicationInfo = appInfo; activities = arrayOf(activity); firstInstallTime = 1000
        })
        // LauncherActivityInfo is built by reflection from the activity and the current user.
        val info = ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, context),
            ClassParameter.from(LauncherActivityInfoInternal::class.java, LauncherActivityInfoInternal(activity, null, Process.myUserHandle())))
        // Registering the info with the LauncherApps shadow is what makes the app visible to a
        // launcher activity query.
        shadowOf(context.getSystemService(LauncherApps::class.java)).addActivity(Process.myUserHandle(), info)
    }

    /**
     * Up to 500 rounds of 10 ms; the failure message carries the view model's state from describe.
     */
    private fun waitUntil(check: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out: " + LauncherApplication[context].describe())
    }

    /** What the list shows, for a failure message. */
    private fun MainViewModel.describe(): String {
        // Counts all stored items on another thread and waits at most two seconds; runCatching
        // puts a timeout or error into the message instead of throwing over the original failure.
        val stored = Executors.newSingleThreadExecutor().submit(Callable { saveStore.getItems(this).size })
        return "screen ${screenManager.currentScreenId}, screen items ${screenManager.currentLauncherScreen.items.size}, " +
            "shown ${screenManager.screenAdapter.homeScreenItems.map { it.javaClass.simpleName + ":" + ((it as? ItemProvider)?.item?.packageUser?.packageName) }}, " +
            "stored apps ${saveStore.getAppItems().size}, all items ${runCatching { stored.get(2, TimeUnit.SECONDS) }}"
    }

    /** Three apps imported by the first start, setup completed, then the HOME intent. */
    private fun startHome(): Pair<MainViewModel, HomeActivity> {
        installApp("com.example.mail", "Mail")
        installApp("com.example.maps", "Maps")
        installApp("com.example.notes", "Notes")
        val mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.loader?.finished?.value == true }
        mainViewModel.launcherState.loader!!.completeSetup()
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, home).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return mainViewModel to activity
    }

    /**
     * Idles the looper after the switch, so posted adapter updates are applied before anything is
     * asserted.
     */
    private fun MainViewModel.open(screenId: Int) {
        screenManager.switchToScreen(screenId)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun MainViewModel.shownApps() =
        screenManager.screenAdapter.homeScreenItems.mapNotNull { (it as? ItemProvider)?.item?.packageUser?.packageName }

    @Test
    fun homeIntentShowsTheDesktopAndTheFabOfAllAppsOpensSearch() {
        val (mainViewModel, activity) = startHome()
        assertEquals(0, mainViewModel.screenManager.currentScreenId)
        // assertSame checks that the activity's list uses the screen manager's own adapter
        // instance.
        assertSame(mainViewModel.screenManager.screenAdapter, activity.findViewById<RecyclerView>(R.id.recycler_view).adapter)

        mainViewModel.open(1)
        // Screen 1 fills in asynchronously, so this waits for all three installed packages before
        // pressing the FAB, which is expected to switch to screen 5.
        waitUntil { mainViewModel.shownApps().containsAll(listOf("com.example.mail", "com.example.maps", "com.example.notes")) }
        activity.fab.performClick()
        assertEquals(5, mainViewModel.screenManager.currentScreenId)
    }

    @Test
    fun typedQueryListsTheMatchingAppsAndClosingAnEmptySearchGoesHome() {
        val (mainViewModel, activity) = startHome()
        mainViewModel.open(5)
        val searchView = activity.findViewById<SearchView>(R.id.toolbar_search_view)

        // Submit is false, so only the text changes and the list filters as if typed; "ma" matches
        // mail and maps but not notes.
        searchView.setQuery("ma", false)
        waitUntil { mainViewModel.shownApps().toSet() == setOf("com.example.mail", "com.example.maps") }

        searchView.setQuery("", false)
        // Iconifying the search view with an empty query is expected to return straight to screen
        // 0.
        searchView.isIconified = true
        assertEquals(0, mainViewModel.screenManager.currentScreenId)
    }

    @Test
    fun leavingSearchKeepsTheQueryInHistoryNewestFirst() {
        val (mainViewModel, activity) = startHome()
        val searchView = activity.findViewById<SearchView>(R.id.toolbar_search_view)
        // Each query is typed on screen 5 and then left for screen 0; "mail" appears twice but is
        // kept once, at the front as the newest entry.
        for (query in listOf("mail", "notes", "mail")) {
            mainViewModel.open(5)
            searchView.setQuery(query, false)
            mainViewModel.open(0)
        }
        assertEquals(listOf("mail", "notes"), mainViewModel.searchHistory.queries)
    }

    @Test
    fun eachPageIdBuildsTheScreenOfThatType() {
        val (mainViewModel, _) = startHome()
        // Each listed id must produce a screen whose screenType equals that id, and id 2 must
        // throw.
        for (id in listOf(-1, 0, 1, 5, 6, 9, 10)) {
            assertEquals(id, ScreenBase.create(mainViewModel, id).screenType)
        }
        assertThrows(RuntimeException::class.java) { ScreenBase.create(mainViewModel, 2) }
    }

    @Test
    fun slashCommandsRunOnlyWhenKnown() {
        val (mainViewModel, activity) = startHome()
        val searchView = activity.findViewById<SearchView>(R.id.toolbar_search_view)

        mainViewModel.open(5)
        // Submitting a known command returns to screen 0, sets the boolean preference and shows a
        // toast.
        searchView.setQuery("/Swap A Glance", true)
        assertEquals(0, mainViewModel.screenManager.currentScreenId)
        assertTrue(mainViewModel.prefs.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false))
        assertEquals("\uD83D\uDCA1", ShadowToast.getTextOfLatestToast())

        // Reset, so the next assertNull only sees toasts shown after this point.
        ShadowToast.reset()
        mainViewModel.open(5)
        searchView.setQuery("/nosuchcommand", true)
        assertNull(ShadowToast.getTextOfLatestToast())
        // An unknown command shows no toast and leaves the search page open.
        assertEquals(5, mainViewModel.screenManager.currentScreenId)

        searchView.setQuery("/infotest", true)
        assertTrue(mainViewModel.screenManager.currentLauncherScreen is AllAppsScreen)
    }

    @Test
    fun proCommandAndStreamEventOpenTheirScreens() {
        val (mainViewModel, activity) = startHome()
        mainViewModel.open(5)
        activity.findViewById<SearchView>(R.id.toolbar_search_view).setQuery("/pro", true)
        // The started intent is read from the activity shadow, without launching the purchase
        // screen.
        assertEquals(PurchaseProActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Event 33 is delivered through the main looper, hence the idle before checking the
        // started stream activity.
        mainViewModel.homeState.postEvent(33)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(NiagaraStreamActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun clockTakesATimeFormatChangeMadeAfterTheLauncherCameBack() {
        val (mainViewModel, activity) = startHome()
        // Stopping and starting the controller plays leaving and returning; the setting is changed
        // only afterwards, so the observer registered on start must still be live.
        mainViewModel.launcherController.onStop()
        mainViewModel.launcherController.onStart(activity)
        assertFalse(mainViewModel.timeManager.is24HourFormat)
        Settings.System.putString(context.contentResolver, Settings.System.TIME_12_24, "24")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(mainViewModel.timeManager.is24HourFormat)
    }
}
