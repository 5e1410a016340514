/*
 * Drives the item details flow under Robolectric. A long press on an app tile opens a bottom sheet
 * whose pending entry leads to the rename activity. The typed name must then show on the tile, in
 * search, and in a new view model read from the same database. A second test picks a bitmap icon
 * through the custom icon picker and checks that the tile binds a drawable. Each test builds
 * throwaway activities and view holders with a do-nothing listener and uses the shared installApp,
 * startLauncher, waitUntil and tilesOf helpers.
 */
package unnamed

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.ui.RenameItemInfoActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import unnamed.FeedsTest.Companion.installApp
import unnamed.FeedsTest.Companion.startLauncher
import unnamed.FeedsTest.Companion.tilesOf
import unnamed.FeedsTest.Companion.waitUntil

/** The details sheet and the rename page. */
@RunWith(RobolectricTestRunner::class)
class FeedsDetailsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Attaches nothing, so view holders can be created and bound without wiring taps; the tests
     * call the items' click methods directly instead.
     */
    private val listener = object : TileListener {
        override fun attachClickListener(holder: TileAdapter.TileViewHolder, view: View) {}
        override fun attachLongClick(holder: TileAdapter.TileViewHolder, view: View) {}
    }

    /** Robolectric terminates the application after each test: the database may still be opening in the
     * background then, and closing it there deadlocks inside Room, so the view model is let go first. */
    @After
    fun closeNothingOnTeardown() = ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)

    /**
     * Clearing the cached view model before each test means the first lookup in the test does not
     * find one left from an earlier test.
     */
    @Before
    fun forgetViewModel() {
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
    }

    @Test
    fun aLongPressOpensTheSheetAndARenameShowsOnTheTileAndInSearchAcrossARestart() {
        installApp(context, "com.example.mail", "Mail")
        var mainViewModel = startLauncher(context)
        // Only one app is installed, so the first stored item is taken as its entry.
        var mail = mainViewModel.saveStore.getItems(mainViewModel).first()
        // The app's own label is kept to check later that a blank rename restores it.
        val original = mail.label

        rename(mainViewModel, mail, "Post")
        // The rename does not take effect at once, so the label is polled until it changes; the
        // same item object is expected to change in place.
        waitUntil { mail.label == "Post" }
        assertEquals("Post", tileText(mainViewModel, mail))
        // The lower-case query is expected to find the item by its new label.
        val search = SearchScreen(mainViewModel).also { it.setQuery("post") }
        waitUntil { tilesOf(search).contains(mail) }

        // Dropping the cached view model and looking it up again builds a new one over the same
        // database, so the label read next comes from storage rather than memory.
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
        mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.isLoaded }
        // The item is fetched again because the earlier reference belongs to the discarded view
        // model.
        mail = mainViewModel.saveStore.getItems(mainViewModel).first()
        assertEquals("Post", mail.label)

        // A blank name restores the app's own label.
        rename(mainViewModel, mail, "")
        waitUntil { mail.label == original }
        assertEquals(original, tileText(mainViewModel, mail))
    }

    @Test
    fun anIconPickedFromAPackShowsOnTheTile() {
        installApp(context, "com.example.mail", "Mail")
        val mainViewModel = startLauncher(context)
        val mail = mainViewModel.saveStore.getItems(mainViewModel).first()
        // This app's own package stands for the pack: its resources hold a bitmap icon.
        val pack = IconItemBase(context, context.packageName)
        val picker = SelectCustomIconScreen(mainViewModel, pack, mail)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val holder = TileAdapter.createViewHolder(mainViewModel, listener, FrameLayout(activity), 0)
        // Clicking the pack entry for the app's launcher icon resource stores it as the mail
        // item's custom icon; the holder is only the click's target.
        CustomIconItem(mainViewModel, picker, IconEntry(pack, R.mipmap.ic_launcher)).onItemClick(holder, holder.itemView)
        waitUntil { mail.hasCustomIcon() }
        // Binding a fresh tile for the item must load the custom icon; the drawable appears later,
        // hence the polling.
        AppItem(mainViewModel, 0, mail).bindViewHolder(holder)
        waitUntil { holder.iconImageView.drawable != null }
    }

    /** Long-presses the item's tile, picks the rename row's page and types [name]. */
    private fun rename(mainViewModel: MainViewModel, item: ItemInfo, name: String) {
        // An activity that has gone through setup supplies a window for the sheet dialog and
        // records any activity started from it.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val holder = TileAdapter.createViewHolder(mainViewModel, listener, FrameLayout(activity), 0)
        // The long press must report that it handled the event, and must set the pending details
        // entry to this same item object.
        assertTrue(AppItem(mainViewModel, 0, item).onLongClick(holder, holder.itemView))
        assertSame(item, mainViewModel.detailsManager.pending!!.item)
        // ShadowDialog tracks the last dialog created; it must be a bottom sheet that is showing.
        assertTrue(ShadowDialog.getLatestDialog() is BottomSheetDialog && ShadowDialog.getLatestDialog().isShowing)

        // Showing the pending entry's page through its navigator starts an activity from the test
        // activity, which the shadow records instead of launching.
        mainViewModel.detailsManager.pending!!.navigator.show(23)
        val intent = shadowOf(activity).nextStartedActivity
        // The recorded intent is replayed into a real RenameItemInfoActivity so its text field and
        // positive button can be driven.
        val page = Robolectric.buildActivity(RenameItemInfoActivity::class.java, intent).setup().get()
        page.findViewById<EditText>(R.id.edit_text).setText(name)
        page.findViewById<View>(R.id.button_positive).performClick()
    }

    /**
     * Binds a new tile for the item and returns its header text, which is the label the tile
     * shows.
     */
    private fun tileText(mainViewModel: MainViewModel, item: ItemInfo): CharSequence {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val holder = TileAdapter.createViewHolder(mainViewModel, listener, FrameLayout(activity), 0)
        AppItem(mainViewModel, 0, item).bindViewHolder(holder)
        return holder.headerTextView.text
    }
}
