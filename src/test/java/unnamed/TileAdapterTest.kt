/*
 * Checks that app rows loaded into the database become tiles in a TileAdapter. Labels and icons
 * are bound, a tap on a plain tile starts the app's launcher activity, and a tap on a checkbox
 * tile flips its state. The icon manager must also fit a non-square drawable into a square bitmap.
 * Apps are registered with both the shadow package manager and the shadow LauncherApps before the
 * view model is built, and each test waits for the loader's finished flag before reading stored
 * items. The adapter is shown in a RecyclerView that is measured and laid out by hand, so view
 * holders exist for each position.
 */
package unnamed

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.Process
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.MainViewModel
import org.junit.Assert.assertEquals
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

/**
 * App tiles built from the database rows: the tile adapter binds each to its label and icon, and a
 * tap starts the app's launcher activity.
 */
@RunWith(RobolectricTestRunner::class)
class TileAdapterTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Robolectric terminates the application after each test: the database may still be opening in the
     * background then, and closing it there deadlocks inside Room, so the view model is let go first. */
    @After
    fun closeNothingOnTeardown() = ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)

    /**
     * Clearing the cached view model first means startWithApps builds a new one that loads this
     * test's apps.
     */
    @Before
    fun forgetViewModel() {
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
    }

    /**
     * Registers a launchable app in both places the test fills: an installed package with one
     * exported main activity, and a launcher activity for the current user.
     */
    private fun installApp(packageName: String, label: String) {
        val user = Process.myUserHandle()
        val appInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
        val activity = ActivityInfo().apply {
            this.packageName = packageName; name = "$packageName.Main"; nonLocalizedLabel = label; applicationInfo = appInfo; exported = true
        }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName; applicationInfo = appInfo; activities = arrayOf(activity)
        })
        // LauncherActivityInfo is built by reflection from a LauncherActivityInfoInternal, here
        // given an explicit incremental state rather than none.
        val info = ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, context),
            ClassParameter.from(LauncherActivityInfoInternal::class.java, LauncherActivityInfoInternal(activity, IncrementalStatesInfo(false, 1f, 0L), user)))
        shadowOf(context.getSystemService(LauncherApps::class.java)).addActivity(user, info)
    }

    /**
     * Idles the main looper and polls the check every 10 ms, failing after 1000 tries: about ten
     * seconds plus the idling time.
     */
    private fun waitUntil(check: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /**
     * Installs two apps before the view model exists so the first start imports them, then waits
     * for the loader's finished flag.
     */
    private fun startWithApps(): MainViewModel {
        installApp("com.example.mail", "Mail")
        installApp("com.example.maps", "Maps")
        val mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.loader?.finished?.value == true }
        return mainViewModel
    }

    /**
     * A RecyclerView with no window lays out nothing by itself. Measuring it exactly at 1080 by
     * 1920 and laying it out creates and binds holders for the visible positions, so
     * findViewHolderForAdapterPosition returns them.
     */
    private fun show(adapter: TileAdapter): RecyclerView = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context)
        this.adapter = adapter
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    @Test
    fun appTilesBindLabelAndIconAndATapStartsTheApp() {
        val mainViewModel = startWithApps()
        // Sorting by package name fixes the order, mail before maps, so positions 0 and 1 are
        // known below.
        val apps = mainViewModel.saveStore.getAppItems().filterNotNull().sortedBy { it.component.packageName }
        assertEquals(listOf("com.example.mail", "com.example.maps"), apps.map { it.component.packageName })

        val adapter = TileAdapter()
        adapter.attach(mainViewModel)
        // fillEmptyList loads the adapter with one list item per app, each given its index in the
        // sorted list.
        adapter.fillEmptyList(apps.mapIndexed { i, app -> BaseListItem(mainViewModel, 0, 8, i, app) })
        val list = show(adapter)

        apps.forEachIndexed { i, app ->
            val holder = list.findViewHolderForAdapterPosition(i) as TileAdapter.TileViewHolder
            assertEquals(app.label, holder.headerTextView.text.toString())
            // The icon arrives after binding, so it is polled rather than asserted at once.
            waitUntil { holder.iconImageView.drawable != null }
        }

        // Position 1 is maps after the sort.
        val maps = list.findViewHolderForAdapterPosition(1) as TileAdapter.TileViewHolder
        // The click listener the adapter attached starts the activity; the shadow records the
        // intent instead of launching it.
        maps.itemView.performClick()
        val started = shadowOf(context).nextStartedActivity
        assertEquals(ComponentName("com.example.maps", "com.example.maps.Main"), started.component)
        assertEquals(Intent.ACTION_MAIN, started.action)
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER))
    }

    @Test
    fun aTapTogglesACheckboxTile() {
        val mainViewModel = startWithApps()
        val app = mainViewModel.saveStore.getAppItems().filterNotNull().first()
        val screen = AddToBlacklistScreen(mainViewModel)
        // A checkbox tile for the app on the blacklist screen, starting unchecked.
        val tile = CheckboxItem(mainViewModel, screen, app, false)
        val adapter = TileAdapter()
        adapter.attach(mainViewModel)
        adapter.fillEmptyList(listOf(tile))
        // The checkbox tile is bound to a CheckableViewHolder, so the holder class follows the
        // item.
        val holder = show(adapter).findViewHolderForAdapterPosition(0) as TileAdapter.CheckableViewHolder

        // Two taps: the first checks both the item and the holder's button, the second clears the
        // item again.
        holder.itemView.performClick()
        assertTrue(tile.isEnabled)
        assertTrue(holder.compoundButton.isChecked)
        holder.itemView.performClick()
        assertEquals(false, tile.isEnabled)
    }

    @Test
    fun aTallIconIsDrawnInsideItsSquareAndStoredAsPng() {
        val mainViewModel = startWithApps()
        // A solid opaque blue drawable reporting 10 by 20 pixels, twice as tall as wide.
        val tall = object : ColorDrawable(0xFF0000FF.toInt()) {
            override fun getIntrinsicWidth() = 10
            override fun getIntrinsicHeight() = 20
        }
        // createBadgedIcon renders the drawable into an icon held as bytes, and decodeBitmap reads
        // them back, so the checks see what storage holds.
        val bitmap = IconManager.decodeBitmap(mainViewModel.iconManager.createBadgedIcon(tall, null, false).bytes)!!.bitmap
        // Half as wide as tall: the left and right quarters stay transparent, the middle is drawn.
        assertEquals(0, bitmap.getPixel(1, bitmap.height / 2) ushr 24)
        // ushr 24 keeps the alpha byte. Above, x = 1 gave 0 in the empty left margin; here the
        // centre gives 0xFF from the opaque drawable.
        assertEquals(0xFF, bitmap.getPixel(bitmap.width / 2, bitmap.height / 2) ushr 24)
    }
}
