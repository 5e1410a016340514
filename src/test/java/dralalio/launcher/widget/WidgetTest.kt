/*
 * Tests the home widget flow below the activity level. It covers building the picker screen by
 * reflection, binding a picked provider, showing it in a tile view holder, storing a resized
 * height and removing it. It also covers listing several widgets of one app and routing a widget
 * into another feed. installProvider registers one fake clock provider that can be bound, and
 * holder builds tile view holders whose listener attaches nothing. Tests poll with waitUntil and
 * read the database on a separate, joined thread.
 */
package dralalio.launcher.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.FrameLayout
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.imported.HostedWidgetView
import java.time.Duration
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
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
import dralalio.launcher.core.MainViewModel
import unnamed.AppWidgetGroup
import unnamed.FeedItemAdapter
import unnamed.ItemInfo
import unnamed.PrimaryWidgetPreviewScreen
import unnamed.TileAdapter
import unnamed.TileListener
import unnamed.WidgetItem
import unnamed.WidgetItemInfo
import unnamed.WidgetListScreen

/** The home widget: the picker, binding, the desktop tile, resize and removal. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val context = RuntimeEnvironment.getApplication()
    private val packageName = "com.example.clock"

    /**
     * Both methods are empty, so view holders built here get no click or long-click handling.
     */
    private val noClicks = object : TileListener {
        override fun attachClickListener(holder: TileAdapter.TileViewHolder, view: View) {}
        override fun attachLongClick(holder: TileAdapter.TileViewHolder, view: View) {}
    }

    /** Robolectric terminates the application after each test: the database may still be opening in the
     * background then, and closing it there deadlocks inside Room, so the view model is let go first. */
    @After
    fun closeNothingOnTeardown() = ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)

    @Before
    fun reset() {
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
    }

    private fun waitUntil(check: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun installProvider(): AppWidgetProviderInfo {
        val appInfo = ApplicationInfo().apply { packageName = this@WidgetTest.packageName; nonLocalizedLabel = "Clock" }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = this@WidgetTest.packageName; applicationInfo = appInfo })
        // One provider at com.example.clock.ClockWidget, labelled Big clock, 200 by 100,
        // registered as installed and for the current profile.
        val info = provider("ClockWidget", "Big clock", 200, 100)
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        manager.addInstalledProvider(info)
        manager.addInstalledProvidersForProfile(Process.myUserHandle(), info)
        manager.setAllowedToBindAppWidgets(true)
        return info
    }

    // The picker as PrimaryWidgetPreviewScreen.openScreen builds it (the screen switch needs the home activity).
    private fun picker(mainViewModel: MainViewModel) = ReflectionHelpers.callConstructor(PrimaryWidgetPreviewScreen::class.java,
        ClassParameter.from(MainViewModel::class.java, mainViewModel)).also { it.refresh() }

    private fun provider(name: String, label: String, width: Int, height: Int) = AppWidgetProviderInfo().apply {
        provider = ComponentName(packageName, "$packageName.$name")
        providerInfo = ActivityInfo().apply {
            packageName = this@WidgetTest.packageName; this.name = "$packageName.$name"; nonLocalizedLabel = label
            applicationInfo = ApplicationInfo().apply { packageName = this@WidgetTest.packageName }
        }
        minWidth = width
        minHeight = height
    }

    /**
     * Builds a view holder of the given type with a bare FrameLayout as parent and the listener
     * that attaches nothing.
     */
    private fun holder(viewType: Int) = TileAdapter.createViewHolder(
        LauncherApplication[context], noClicks, FrameLayout(context), viewType)

    @Test
    fun pickedWidgetIsBoundShownResizedAndRemoved() {
        val provider = installProvider()
        val mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.isLoaded }

        // the picker lists the provider under its app
        val picker = picker(mainViewModel)
        waitUntil { picker.items.any { it is AppWidgetGroup } }
        val group = picker.items.filterIsInstance<AppWidgetGroup>().single()
        // The group is named after the app label Clock, compared case-insensitively.
        assertEquals("clock", group.displayName.lowercase())

        // choosing it binds it and puts it on the desktop
        group.onItemClick(holder(17), View(context))
        // Binding runs asynchronously, so the test waits until the home widget item is a
        // WidgetItemInfo.
        waitUntil { mainViewModel.feedManager.homeWidget.item is WidgetItemInfo }
        val widget = mainViewModel.feedManager.homeWidget.item as WidgetItemInfo
        assertEquals(provider.provider, widget.component.componentName)
        val tile = holder(18) as WidgetViewHolder
        // Binding the item to the tile must put a HostedWidgetView as the first child of its
        // widget_container.
        WidgetItem(mainViewModel, widget).bindViewHolder(tile)
        val container = tile.itemView.findViewById<FrameLayout>(R.id.widget_container)!!
        assertTrue(container.getChildAt(0) is HostedWidgetView)

        // resizing saves the new height
        widget.height = widget.clampHeight(600)
        Thread { widget.save() }.apply { start(); join() }
        var saved = 0
        Thread { saved = mainViewModel.database.widgetDao.all.single { it.id == widget.infoId.index }.height }.apply { start(); join() }
        // The stored height is in dp: the pixel height divided by density and rounded.
        assertEquals((widget.height / context.resources.displayMetrics.density).roundToInt(), saved)

        // removing it leaves the desktop without a widget
        mainViewModel.widgetManager.resetWidgets()
        // Idling lets the removal finish before the home widget item is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(mainViewModel.feedManager.homeWidget.item)
    }

    @Test
    fun anAppWithSeveralWidgetsOpensTheirList() {
        val first = installProvider()
        val second = provider("SmallClock", "Small clock", 100, 50)
        // The second provider is registered only for the current profile, yet the picker must
        // still show a single group for the app.
        shadowOf(AppWidgetManager.getInstance(context)).addInstalledProvidersForProfile(Process.myUserHandle(), second)
        val mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.isLoaded }
        val picker = picker(mainViewModel)
        waitUntil { picker.items.any { it is AppWidgetGroup } }
        assertEquals(1, picker.items.filterIsInstance<AppWidgetGroup>().size)
        // The list screen is built directly from both providers and must show one item each.
        val list = WidgetListScreen(mainViewModel, listOf(first, second))
        list.refresh()
        waitUntil { list.items.size == 2 }
    }

    @Test
    fun aWidgetRequestedForAnotherFeedGoesIntoThatFeed() {
        val provider = installProvider()
        val mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.isLoaded }
        val added = ArrayList<ItemInfo>()
        // The feed records added items and ignores set and remove calls, so the test can see what
        // was routed to it.
        val feed = object : FeedItemAdapter(mainViewModel, 1, 18) {
            override fun setItems(itemInfos: List<ItemInfo>) {}
            override fun removeItems(itemInfos: List<ItemInfo>) {}
            override fun addItems(itemInfos: List<ItemInfo>) { added.addAll(itemInfos) }
            override fun hasMoreItems() = false
        }
        mainViewModel.widgetManager.requestCreateWidget(provider, targetFeed = feed)
        // Waiting for either outcome ends the wait even if the widget lands on home instead; the
        // asserts then require the feed to hold it and home to stay empty.
        waitUntil { added.isNotEmpty() || mainViewModel.feedManager.homeWidget.item != null }
        assertEquals(provider.provider, (added.single() as WidgetItemInfo).component.componentName)
        assertNull(mainViewModel.feedManager.homeWidget.item)
    }
}
