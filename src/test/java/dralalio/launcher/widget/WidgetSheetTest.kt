/*
 * Exercises the widget picker, the home widget's options sheet and the resize dialog through real
 * HomeActivity views under Robolectric. installProviders registers a fake clock package whose
 * providers can be bound, and startHome completes the loader's setup and launches HomeActivity as
 * home. The row and touch helpers find list rows by the item they show and feed synthetic touch
 * events. Every step polls with waitUntil, which on timeout reports the current screen and home
 * widget item. The resize tests check that a drag stores a taller height and that a handle grabbed
 * during spring-back follows the finger.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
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
import dralalio.launcher.imported.HostedWidgetView
import dralalio.launcher.ui.HomeActivity
import java.time.Duration
import kotlin.math.roundToInt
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import unnamed.ActionRowItem
import unnamed.AppWidgetGroup
import unnamed.IconItem
import unnamed.WidgetItemInfo
import unnamed.WidgetListScreen
import unnamed.WidgetResizeAction

/** The widget picker, the home widget's sheet and its resize dialog, reached by touches on HomeActivity. */
@RunWith(RobolectricTestRunner::class)
class WidgetSheetTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The package shared by the fake app and all its providers.
     */
    private val packageName = "com.example.clock"

    @Before
    fun reset() = ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)

    /** Robolectric terminates the application after each test: the view model is let go first (see WidgetTest). */
    @After
    fun closeNothingOnTeardown() = ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)

    /**
     * Same polling as in the other tests: up to 500 rounds of 50 ms of looper time plus 10 ms of
     * real sleep. On failure it names the current screen and home widget item to aid diagnosis.
     */
    private fun waitUntil(check: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out on screen " + LauncherApplication[context].screenManager.currentLauncherScreen +
            " with widget " + LauncherApplication[context].feedManager.homeWidget.item)
    }

    /** The clock app with the given widgets (name to min height), bindable without asking. */
    private fun installProviders(vararg widgets: Pair<String, Int>): List<AppWidgetProviderInfo> {
        // The same ApplicationInfo, labelled Clock, serves the installed package and every
        // provider's ActivityInfo.
        val appInfo = ApplicationInfo().apply { packageName = this@WidgetSheetTest.packageName; nonLocalizedLabel = "Clock" }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = this@WidgetSheetTest.packageName; applicationInfo = appInfo })
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        manager.setAllowedToBindAppWidgets(true)
        // Each pair becomes a provider at packageName.name with that name as label, minWidth 200
        // and the given minHeight. For example, "BigClock" to 100 gives com.example.clock.BigClock
        // at 200 by 100. Each provider is registered both as installed and for the current user's
        // profile.
        return widgets.map { (name, height) ->
            AppWidgetProviderInfo().apply {
                provider = ComponentName(packageName, "$packageName.$name")
                providerInfo = ActivityInfo().apply {
                    packageName = this@WidgetSheetTest.packageName; this.name = "$packageName.$name"; nonLocalizedLabel = name
                    applicationInfo = appInfo
                }
                minWidth = 200
                minHeight = height
            }.also { manager.addInstalledProvider(it); manager.addInstalledProvidersForProfile(Process.myUserHandle(), it) }
        }
    }

    private fun startHome(): Pair<MainViewModel, HomeActivity> {
        val mainViewModel = LauncherApplication[context]
        // completeSetup is called only after the loader reports finished. The final idle then runs
        // the work the activity posted while starting.
        waitUntil { mainViewModel.launcherState.loader?.finished?.value == true }
        mainViewModel.launcherState.loader!!.completeSetup()
        val activity = Robolectric.buildActivity(HomeActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return mainViewModel to activity
    }

    /** The view of the list's row that shows the first item matching [which], once laid out. */
    private fun HomeActivity.row(which: (IconItem) -> Boolean): View {
        // Each attached child is mapped by its adapter position into
        // screenAdapter.homeScreenItems. Position -1, RecyclerView.NO_POSITION, belongs to views
        // not bound to an item and is skipped.
        val list = findViewById<RecyclerView>(R.id.recycler_view)
        var row: View? = null
        waitUntil {
            row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull {
                val position = list.getChildAdapterPosition(it)
                position >= 0 && which(LauncherApplication[context].screenManager.screenAdapter.homeScreenItems[position])
            }
            row != null
        }
        return row!!
    }

    private fun touch(view: View, action: Int, y: Float) {
        // Advancing the looper 100 ms before each event spaces the events in time and lets earlier
        // ones take effect. Each event is sent at x 10 and the given y.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10f, y, 0))
    }

    @Test
    fun tappingAnAppWithSeveralWidgetsInThePickerOpensItsWidgetList() {
        // Two providers in one app make the picker show them as a group, whose click should open a
        // WidgetListScreen listing both.
        installProviders("BigClock" to 100, "SmallClock" to 50)
        val (mainViewModel, activity) = startHome()
        // Edit home screen (a long press on the clock), then its "Add a widget" row opens the picker.
        activity.findViewById<View>(R.id.clock).performLongClick()
        // Each row is waited for until laid out, since the screen changes after every click.
        activity.row { it is ActionRowItem }.performClick()
        activity.row { it is AppWidgetGroup }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val screen = mainViewModel.screenManager.currentLauncherScreen
        // The message carries the actual screen, so a failure shows where the click led.
        assertTrue("screen $screen", screen is WidgetListScreen)
        waitUntil { screen.items.size == 2 }
    }

    @Test
    fun resizingTheHomeWidgetFromItsSheetStoresTheNewHeight() {
        val provider = installProviders("BigClock" to 100).single()
        val (mainViewModel, activity) = startHome()
        // The widget is created directly rather than through the picker, so this test starts from
        // a bound home widget.
        mainViewModel.widgetManager.requestCreateWidget(provider)
        waitUntil { mainViewModel.feedManager.homeWidget.item is WidgetItemInfo }
        val widget = mainViewModel.feedManager.homeWidget.item as WidgetItemInfo
        // The height in pixels before resizing, which the stored height must later exceed.
        val before = widget.height

        // A long press on the home widget opens its sheet; its Resize row opens the resize dialog.
        var hosted: HostedWidgetView? = null
        // The bound widget appears as a HostedWidgetView, the first child of widget_container.
        waitUntil { hosted = activity.findViewById<ViewGroup>(R.id.widget_container)?.getChildAt(0) as? HostedWidgetView; hosted != null }
        hosted!!.performLongClick()
        // The long press opens the options sheet as the most recent dialog.
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val resize = context.getString(R.string.app_options_widget_resize)
        var resizeRow: View? = null
        waitUntil {
            // Searches the sheet's whole view tree for a TextView whose text is the resize string.
            resizeRow = allViews(sheet.window!!.decorView).firstOrNull { it is TextView && it.text.toString() == resize }
            resizeRow != null
        }
        var clickable: View = resizeRow!!
        // Walks up from the label to the first ancestor with a click listener, so the click
        // reaches whichever view handles the row.
        while (!clickable.hasOnClickListeners()) clickable = clickable.parent as View
        clickable.performClick()

        // The user drags the widget's handle 200 px down and lets go, then taps beside the handles.
        var handle: View? = null
        waitUntil { handle = activity.findViewById(R.id.resize_handle_widget); handle != null && handle!!.height > 0 }
        // The drag starts at the handle's top in its parent plus half its height, then moves 200
        // px further down before release.
        val y = handle!!.y + handle!!.height / 2f
        touch(handle!!, MotionEvent.ACTION_DOWN, y)
        touch(handle!!, MotionEvent.ACTION_MOVE, y + 200)
        touch(handle!!, MotionEvent.ACTION_UP, y + 200)
        // Half a second lets the resize settle before the dialog is dismissed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val dismiss = (handle!!.parent as View).findViewById<View>(R.id.dismiss_view)
        // A tap near the top of dismiss_view, beside the handles, closes the dialog; the wait ends
        // once the handle view is gone.
        touch(dismiss, MotionEvent.ACTION_DOWN, 5f)
        touch(dismiss, MotionEvent.ACTION_UP, 5f)
        waitUntil { activity.findViewById<View>(R.id.resize_handle_widget) == null }

        assertTrue(widget.height > before)
        var saved = 0
        waitUntil {
            // The database is read on a separate thread that is joined, since Room rejects queries
            // on the main thread by default. The stored height is in dp: for example, 400 px at
            // density 2 is saved as 200.
            Thread { saved = mainViewModel.database.widgetDao.all.single { it.id == widget.infoId.index }.height }.apply { start(); join() }
            saved == (widget.height / context.resources.displayMetrics.density).roundToInt()
        }
    }

    @Test
    fun grabbingThePaddingHandleWhileItSpringsBackLeavesItUnderTheFinger() {
        val (mainViewModel, activity) = startHome()
        // The resize action is dispatched directly, with no home widget, to reach the padding
        // handle.
        mainViewModel.dialogPresenter.dispatch(WidgetResizeAction(mainViewModel))
        var handle: View? = null
        waitUntil { handle = activity.findViewById(R.id.resize_handle_padding); handle != null && handle!!.height > 0 }
        // Dragged far down and let go, the handle springs back; the user grabs it at once and moves it 100 px up.
        val y = handle!!.y + handle!!.height / 2f
        touch(handle!!, MotionEvent.ACTION_DOWN, y)
        // Dragging 2000 px down pushes the handle far past its range, so it springs back after
        // release.
        touch(handle!!, MotionEvent.ACTION_MOVE, y + 2000)
        touch(handle!!, MotionEvent.ACTION_UP, y + 2000)
        // The handle's position right after release, before the spring-back has had looper time to
        // move it.
        val grabbed = handle!!.y
        // A new gesture goes down at y 600 and moves to 500, 100 px up. After 100 ms more the
        // handle must sit 100 px above where it was grabbed, within 0.5 px, so the spring-back
        // must not keep moving it.
        handle!!.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10f, 600f, 0))
        handle!!.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 10f, 500f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(grabbed - 100, handle!!.y, 0.5f)
    }

    /**
     * Lists the view and all its descendants depth first, each parent before its children.
     */
    private fun allViews(view: View): List<View> = listOf(view) +
        if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()
}
