/*
 * Checks that a desktop tile keeps its icon after being renamed. It installs one app, completes
 * first-run setup, pins the app's item to the desktop feed and starts HomeActivity by the HOME
 * intent. The tile is found by matching each attached view holder's adapter position against the
 * screen adapter's items. The rename then goes through the long-press sheet and the rename
 * activity. waitUntil drives the main looper between checks, because loading and icon binding
 * finish asynchronously.
 */
package dralalio.launcher.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import unnamed.FeedsTest.Companion.installApp
import unnamed.ItemProvider
import unnamed.TileAdapter

/** The details sheet of a desktop tile. */
@RunWith(RobolectricTestRunner::class)
class DetailsSheetTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Robolectric terminates the application after each test: the database may still be opening in the
     * background then, and closing it there deadlocks inside Room, so the view model is let go first. */
    @After
    fun closeNothingOnTeardown() = ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)

    @Before
    fun forgetViewModel() {
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
    }

    /**
     * Up to 500 rounds of idling the main looper, each followed by a 10 ms sleep, before the test
     * fails.
     */
    private fun waitUntil(check: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** The shown row whose texts include [text]. */
    private fun ViewGroup.rowWith(text: String): View? = (0 until childCount).map { getChildAt(it) }.firstOrNull { text in texts(it) }

    /**
     * Collects the text of every TextView below view, depth first, so rowWith matches a row even
     * when its label sits in a nested layout; other leaf views contribute nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aRenamedDesktopTileStillShowsItsIcon() {
        installApp(context, "com.example.mail", "Mail")
        val mainViewModel = LauncherApplication[context]
        // The loader can be null or unfinished at first; completeSetup is only called once it
        // reports finished.
        waitUntil { mainViewModel.launcherState.loader?.finished?.value == true }
        mainViewModel.launcherState.loader!!.completeSetup()
        // single() fails the test unless exactly one app item is stored, which here must be the
        // installed mail app.
        val mail = mainViewModel.saveStore.getAppItems().filterNotNull().single()
        mainViewModel.feedManager.pinnedFeedData.add(mail)
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get()
        val desktop = home.findViewById<RecyclerView>(R.id.recycler_view)
        // Kept as a lambda, since holders are rebound and recycled; each call rescans the attached
        // children, and adapterPosition >= 0 skips holders that have no position.
        val tile = {
            (0 until desktop.childCount).map { desktop.getChildViewHolder(desktop.getChildAt(it)) as TileAdapter.TileViewHolder }.firstOrNull {
                it.adapterPosition >= 0 && (mainViewModel.screenManager.screenAdapter.homeScreenItems[it.adapterPosition] as? ItemProvider)?.item == mail
            }
        }
        waitUntil { tile()?.iconImageView?.drawable != null }

        // A long press on the tile opens its sheet; its rename row opens the rename page.
        assertTrue(tile()!!.itemView.performLongClick())
        shadowOf(Looper.getMainLooper()).idle()
        // The bottom sheet's first child is taken as the RecyclerView of option rows.
        val sheet = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(com.google.android.material.R.id.design_bottom_sheet).getChildAt(0) as RecyclerView
        sheet.rowWith(context.getString(R.string.app_options_rename))!!.performClick()
        // The rename row starts its activity by intent; building the page from nextStartedActivity
        // hands it that same intent and its extras.
        val page = Robolectric.buildActivity(RenameItemInfoActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        page.findViewById<EditText>(R.id.edit_text).setText("Post")
        page.findViewById<View>(R.id.button_positive).performClick()

        // Both conditions are awaited together, because rebinding the renamed tile must keep its
        // icon drawable.
        waitUntil { tile()?.headerTextView?.text.toString() == "Post" && tile()?.iconImageView?.drawable != null }
    }
}
