/*
 * Runs the launcher from its real first start at a 360×640 dp xhdpi configuration. startHome
 * accepts the terms, picks Mail among the favourites and confirms with the FAB, leaving the
 * desktop showing Mail alone. Touches are dispatched through the window, so frame measures and
 * lays out the decor view at the display size after each looper step, and waitUntil calls it on
 * every round. The tests swipe up to all apps, search, scroll and send a time tick, cycle the
 * activity controller around package installs, and open the hidden apps and icon picker screens.
 */
package dralalio.launcher.ui

import android.content.Intent
import android.content.pm.LauncherApps
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.MainViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import unnamed.FeedsTest.Companion.installApp
import unnamed.CheckboxItem
import unnamed.IconCategory
import unnamed.IconEntry
import unnamed.IconItemBase
import unnamed.ItemProvider
import java.time.Duration

/**
 * Getting around from the desktop as a user does: the first start with Mail picked as a favourite,
 * then touches on the laid out window, typed queries and leaving and coming back to the launcher.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeNavigationTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Robolectric terminates the application after each test: the database may still be opening in the
     * background then, and closing it there deadlocks inside Room, so the view model is let go first. */
    @After
    fun closeNothingOnTeardown() = ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)

    @Before
    fun forgetViewModel() {
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
    }

    /** Runs the looper and lays the window out at the display's size, as frames would. */
    private fun HomeActivity.frame() {
        // Runs 20 ms of looper time, then lays the decor view out at exactly the display size; at
        // xhdpi, 360×640 dp is 720×1280 px.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        val root = window.decorView
        val metrics = resources.displayMetrics
        root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, metrics.widthPixels, metrics.heightPixels)
    }

    /**
     * Up to 500 rounds of frame and a 10 ms sleep; a timeout names the current screen id.
     */
    private fun HomeActivity.waitUntil(check: () -> Boolean) {
        repeat(500) {
            frame()
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out on screen " + LauncherApplication[context].screenManager.currentScreenId)
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun MainViewModel.shownApps() =
        screenManager.screenAdapter.homeScreenItems.mapNotNull { (it as? ItemProvider)?.item?.packageUser?.packageName?.removePrefix("com.example.") }

    /** The first start: the terms accepted, Mail picked in the favourites (rows show the package names
     * here) and confirmed with the FAB. */
    private fun startHome(): Triple<MainViewModel, ActivityController<HomeActivity>, HomeActivity> {
        // Installs com.example.mail, com.example.maps and com.example.notes, labelled Mail, Maps
        // and Notes.
        listOf("Mail", "Maps", "Notes").forEach { installApp(context, "com.example." + it.lowercase(), it) }
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val controller = Robolectric.buildActivity(HomeActivity::class.java, home).setup()
        val activity = controller.get()
        val mainViewModel = LauncherApplication[context]
        // The positive button appears with the terms page; pressing it moves on to the favourites
        // list.
        activity.waitUntil { activity.findViewById<View>(R.id.button_positive) != null }
        activity.findViewById<View>(R.id.button_positive).performClick()
        val list = activity.findViewById<ViewGroup>(R.id.recycler_view)
        // The favourite rows show package names here, so the row is matched by "com.example.mail"
        // and not by its label.
        activity.waitUntil { (0 until list.childCount).any { "com.example.mail" in texts(list.getChildAt(it)) } }
        (0 until list.childCount).map { list.getChildAt(it) }.first { "com.example.mail" in texts(it) }.performClick()
        activity.fab.performClick()
        // Both conditions are awaited together, because the switch to screen 0 and the desktop's
        // contents update separately.
        activity.waitUntil { mainViewModel.screenManager.currentScreenId == 0 && mainViewModel.shownApps() == listOf("mail") }
        return Triple(mainViewModel, controller, activity)
    }

    /** A finger drawn up across the list: down, moves and up on the window. */
    private fun HomeActivity.swipeUp() {
        val list = findViewById<View>(R.id.recycler_view)
        // Events go to the decor view, so the gesture needs window coordinates;
        // getLocationInWindow gives the list's offset.
        val at = IntArray(2).also { list.getLocationInWindow(it) }
        val x = at[0] + list.width / 2f
        // The swipe starts at 80% of the list's height, moves ten steps of 6% and lifts 60%
        // higher; with a height of 1000 px that is 800, then 740 to 200, then up at 200.
        val fromY = at[1] + list.height * 0.8f
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float) {
            // Every event shares the gesture's down time and is followed by 16 ms of looper time,
            // like one frame.
            window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        touch(MotionEvent.ACTION_DOWN, fromY)
        for (step in 1..10) touch(MotionEvent.ACTION_MOVE, fromY - step * list.height * 0.06f)
        touch(MotionEvent.ACTION_UP, fromY - list.height * 0.6f)
        frame()
    }

    @Test
    fun aSwipeUpOnTheDesktopOpensAllApps() {
        val (mainViewModel, _, activity) = startHome()
        activity.swipeUp()
        assertEquals(1, mainViewModel.screenManager.currentScreenId)
        activity.waitUntil { mainViewModel.shownApps() == listOf("mail", "maps", "notes") }
    }

    @Test
    fun theMinuteTickLeavesTheDesktopWhereTheUserScrolledIt() {
        (1..8).forEach { installApp(context, "com.example.z$it", "Z$it") }
        val (mainViewModel, _, activity) = startHome()
        mainViewModel.feedManager.pinnedFeedData.setItems(mainViewModel.saveStore.getItems(mainViewModel))
        activity.waitUntil { mainViewModel.shownApps().size == 11 }
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        val layout = list.layoutManager as LinearLayoutManager
        // Scrolling to the last item makes the first visible position greater than 0, so a reset
        // to the top would show.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        activity.frame()
        val first = layout.findFirstVisibleItemPosition()
        assertTrue(first > 0)
        context.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        // Fifty frames give the tick's update a second of simulated time to run before the
        // position is compared.
        repeat(50) { activity.frame() }
        assertEquals(first, layout.findFirstVisibleItemPosition())
    }

    @Test
    fun aQueryMatchingAFavouriteListsItOnceAsTheUserTypesOn() {
        val (mainViewModel, _, activity) = startHome()
        activity.swipeUp()
        activity.fab.performClick()
        assertEquals(5, mainViewModel.screenManager.currentScreenId)
        val searchView = activity.findViewById<SearchView>(R.id.toolbar_search_view)
        searchView.setQuery("ma", false)
        activity.waitUntil { mainViewModel.shownApps().toSet() == setOf("mail", "maps") }
        // The exact list checks both the order and that Mail, already a favourite, is listed only
        // once.
        assertEquals(listOf("mail", "maps"), mainViewModel.shownApps())
        searchView.setQuery("mai", false)
        activity.waitUntil { mainViewModel.shownApps() == listOf("mail") }
    }

    @Test
    fun anAppInstalledWhileTheLauncherWasAwayIsInAllAppsOnReturn() {
        val (mainViewModel, controller, activity) = startHome()
        activity.swipeUp()
        activity.waitUntil { mainViewModel.shownApps() == listOf("mail", "maps", "notes") }
        // the user opens an app and comes back, then leaves again for the store
        controller.pause().stop().restart().resume()
        controller.pause().stop()
        installApp(context, "com.example.music", "Music")
        // The package is announced while the activity is stopped; the test waits for the store to
        // hold it before resuming.
        shadowOf(context.getSystemService(LauncherApps::class.java)).notifyPackageAdded("com.example.music")
        activity.waitUntil { mainViewModel.saveStore.getAppItems().any { it?.component?.packageName == "com.example.music" } }
        controller.restart().resume()
        activity.waitUntil { "music" in mainViewModel.shownApps() }
    }

    @Test
    fun anAppInstalledWhileAllAppsIsShownAgainIsListedAtOnce() {
        val (mainViewModel, controller, activity) = startHome()
        activity.swipeUp()
        activity.waitUntil { mainViewModel.shownApps() == listOf("mail", "maps", "notes") }
        // the user opens an app and comes back to all apps, which is resumed now
        controller.pause().stop().restart().resume()
        // Here the activity is resumed when the package is announced, and Music is expected in
        // alphabetical order between Maps and Notes.
        installApp(context, "com.example.music", "Music")
        shadowOf(context.getSystemService(LauncherApps::class.java)).notifyPackageAdded("com.example.music")
        activity.waitUntil { mainViewModel.shownApps() == listOf("mail", "maps", "music", "notes") }
    }

    @Test
    fun theHiddenAppsTitleCountsTheListAndTheIconPickerShowsItsHeaderOnceItsIconsAreShown() {
        val (mainViewModel, _, activity) = startHome()
        val title = activity.findViewById<TextView>(R.id.toolbar_text)
        // the "Hidden apps" row
        mainViewModel.screenManager.switchToScreen(10)
        // Waits until the hidden apps screen shows one checkbox row per installed app, three here,
        // before reading the title.
        activity.waitUntil { mainViewModel.screenManager.screenAdapter.homeScreenItems.count { it is CheckboxItem } == 3 }
        assertEquals("0 of 3 apps hidden", title.text.toString())

        // "Edit icon" on Mail with this app's own package as the selected pack, its icons cached as a second visit finds them
        mainViewModel.screenManager.switchToHomeScreen()
        // The test app's own package serves as the icon pack, with one cached category that holds
        // the launcher icon, so the picker needs no loading.
        val pack = IconItemBase(context, context.packageName)
        mainViewModel.iconPackManager.savePackage(context.packageName, "Demo Icons")
        mainViewModel.iconPackManager.cacheIconCategories(pack, listOf(IconCategory("All").apply { add(IconEntry(pack, R.mipmap.ic_launcher)) }))
        val mail = mainViewModel.saveStore.getAppItems().first { it?.component?.packageName == "com.example.mail" }!!
        // Choosing the pack for Mail is expected to show the picker, with the toolbar box, the
        // edit icon title and the search view visible.
        mainViewModel.iconPackManager.setIconPack(mail, pack)
        activity.waitUntil { activity.findViewById<View>(R.id.toolbar_box).isShown }
        assertEquals(context.getString(R.string.app_options_edit_icon), title.text.toString())
        val searchView = activity.findViewById<SearchView>(R.id.toolbar_search_view)
        assertTrue(searchView.isShown)
        assertTrue(title.isShown)
        // a tap on the search field opens the icon search, where typing lists the matching icons
        searchView.findViewById<View>(androidx.appcompat.R.id.search_button).performClick()
        assertEquals(12, mainViewModel.screenManager.currentScreenId)
        searchView.setQuery("launcher", false)
        activity.waitUntil { mainViewModel.screenManager.screenAdapter.homeScreenItems.size == 1 }
    }

    @Test
    fun leavingTheIconPickerBeforeItsIconsAreLoadedShowsNoFailure() {
        val (mainViewModel, _, activity) = startHome()
        // The pack names a package that is not installed and nothing is cached, so its icons still
        // have to load.
        val pack = IconItemBase(context, "com.example.icons")
        mainViewModel.iconPackManager.savePackage(pack.packageName, "Icons")
        val mail = mainViewModel.saveStore.getAppItems().first { it?.component?.packageName == "com.example.mail" }!!
        val toasts = ShadowToast.shownToastCount()
        mainViewModel.iconPackManager.setIconPack(mail, pack)
        // Leaves for the desktop straight away, then waits until the categories exist, which is
        // when loading has ended.
        mainViewModel.screenManager.switchToHomeScreen()
        activity.waitUntil { mainViewModel.iconPackManager.getIconCategories(pack) != null }
        // Compares toast counts from before and after, so no failure toast was shown for the
        // abandoned load.
        assertEquals(toasts, ShadowToast.shownToastCount())
    }
}
