/*
 * Exercises the home-screen edit page, screen 6, which opens on a long press on the desktop clock.
 * startHome installs three apps, completes setup, sets them as favourites in a fixed order and
 * opens HomeActivity by the HOME intent. One test drags the Maps row's handle above Mail with
 * synthetic touches, leaves with the FAB, and checks the desktop order, the page keys stored in
 * the database and the order a fresh view model reloads. The other removes a favourite through its
 * long-press sheet. settle advances the main looper between steps, while waitUntil and
 * onBackground come from FeedsTest.
 */
package dralalio.launcher.ui

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.MainViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import unnamed.ClockViewHolder
import unnamed.FeedsTest.Companion.installApp
import unnamed.FeedsTest.Companion.onBackground
import unnamed.FeedsTest.Companion.waitUntil
import unnamed.ItemProvider
import java.time.Duration

/** Editing the home screen: page 6 opened by a long press on the desktop clock. */
@RunWith(RobolectricTestRunner::class)
class EditHomeTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Labels are derived with substringAfter('.') at install, so "com.example.mail" is installed
     * as "example.mail".
     */
    private val apps = listOf("com.example.mail", "com.example.maps", "com.example.notes")

    /** Robolectric terminates the application after each test: the database may still be opening in the
     * background then, and closing it there deadlocks inside Room, so the view model is let go first. */
    @After
    fun closeNothingOnTeardown() = ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)

    @Before
    fun forgetViewModel() {
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
    }

    /** Three apps, all favourites in this order, then the HOME intent. */
    private fun startHome(): Pair<MainViewModel, HomeActivity> {
        apps.forEach { installApp(context, it, it.substringAfter('.')) }
        val mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.loader?.finished?.value == true }
        mainViewModel.launcherState.loader!!.completeSetup()
        // Picks the stored item for each package in apps order; first() fails the test if an app
        // was not imported.
        val items = mainViewModel.saveStore.getItems(mainViewModel)
        mainViewModel.feedManager.pinnedFeedData.setItems(apps.map { p -> items.first { it.packageUser.packageName == p } })
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val activity = Robolectric.buildActivity(HomeActivity::class.java, home).setup().get()
        settle()
        return mainViewModel to activity
    }

    /**
     * Advances the main looper 20 times by 20 ms, 400 ms of simulated time, so animations and
     * posted work finish.
     */
    private fun settle() = repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

    private fun MainViewModel.shownApps() =
        screenManager.screenAdapter.homeScreenItems.mapNotNull { (it as? ItemProvider)?.item?.packageUser?.packageName }

    /** The label a tile of [app] shows. */
    private fun MainViewModel.label(app: String) = saveStore.getItems(this).first { it.packageUser.packageName == app }.label

    private fun list(activity: HomeActivity) = activity.findViewById<RecyclerView>(R.id.recycler_view)

    /** The row of [list] that shows [text]. */
    private fun row(list: RecyclerView, text: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.first { text in texts(it) }

    /**
     * Returns the first RecyclerView at or below view, depth first, or null if there is none.
     */
    private fun recyclerIn(view: View): RecyclerView? =
        view as? RecyclerView ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { recyclerIn(g.getChildAt(it)) } }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The long press on the desktop clock opens "Edit home screen". */
    private fun openEditHome(activity: HomeActivity) {
        val list = list(activity)
        // first() fails if the clock's view holder is not currently attached to the list.
        val clock = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }.first { it is ClockViewHolder }
        clock.itemView.findViewById<View>(R.id.clock).performLongClick()
        settle()
    }

    private fun touch(list: RecyclerView, action: Int, x: Float, y: Float) {
        // Each event uses the current time for both down time and event time, with no meta state,
        // and is followed by settle.
        val now = SystemClock.uptimeMillis()
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        settle()
    }

    @Test
    fun aFavouriteDraggedOnTheEditPageKeepsItsPlaceOnTheDesktopAndAfterARestart() {
        var (mainViewModel, activity) = startHome()
        openEditHome(activity)
        assertEquals(6, mainViewModel.screenManager.currentScreenId)

        // Maps' handle is dragged above Mail, and the finger lifts.
        val list = list(activity)
        val maps = row(list, mainViewModel.label(apps[1]))
        val mail = row(list, mainViewModel.label(apps[0]))
        val handle = maps.findViewById<View>(R.id.drag_handle)
        // x is the horizontal centre of the handle, so the gesture starts on the drag handle and
        // not on the row.
        val x = handle.left + handle.width / 2f
        touch(list, MotionEvent.ACTION_DOWN, x, maps.top + maps.height / 2f)
        // Moves in 10 px steps from the middle of Maps to 10 px above Mail's top; with Maps'
        // middle at 150 and Mail's top at 0, y runs 150, 140, …, -10.
        for (y in maps.top + maps.height / 2 downTo mail.top - 10 step 10) touch(list, MotionEvent.ACTION_MOVE, x, y.toFloat())
        touch(list, MotionEvent.ACTION_UP, x, mail.top - 10f)
        // The FAB leaves the edit page; the next assertion expects the desktop, screen 0.
        activity.fab.performClick()
        settle()

        assertEquals(0, mainViewModel.screenManager.currentScreenId)
        assertEquals(listOf(apps[1], apps[0], apps[2]), mainViewModel.shownApps())
        val stored = mainViewModel.feedManager.pinnedFeedData.itemList().map { it.infoId }
        // The stored keys must match the pinned items' infoIds in order; this waits because the
        // write happens in the background.
        waitUntil { onBackground { mainViewModel.database.pageDao.getPageKeys(4, 0) } == stored }

        // Dropping the static view model makes LauncherApplication[context] build a new one, which
        // reloads from the database, so the order is shown to survive a restart.
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
        mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.isLoaded }
        assertEquals(listOf(apps[1], apps[0], apps[2]), mainViewModel.feedManager.pinnedFeedData.itemList().map { it.packageUser.packageName })
    }

    @Test
    fun aFavouriteRemovedInItsSheetLeavesTheDesktop() {
        val (mainViewModel, activity) = startHome()
        assertEquals(apps, mainViewModel.shownApps())

        row(list(activity), mainViewModel.label(apps[1])).performLongClick()
        // Searches the whole dialog decor view for the option list instead of relying on a fixed
        // view id.
        val sheet = recyclerIn((ShadowDialog.getLatestDialog() as BottomSheetDialog).window!!.decorView)!!
        settle()
        row(sheet, context.getString(R.string.app_options_remove_from_favorites)).performClick()
        settle()

        assertEquals(listOf(apps[0], apps[2]), mainViewModel.shownApps())
    }
}
