/*
 * Robolectric tests that run HomeActivity with native graphics and watch notifications reach the
 * desktop's tiles. startLauncher waits for the loader, completes setup, waits for loading and
 * connects a NotificationListener. pinChat then puts the single saved app item into the pinned
 * feed so its tile appears. The message and rankings from NotificationTest are posted, and the
 * tests poll the home RecyclerView's attached holders for a PreviewNotificationViewHolder. The
 * second test also passes a dynamic shortcut through the LauncherApps shadow, opens the preview's
 * expand popup and sends a reply from its reply box.
 */
package dralalio.launcher.notification

import android.app.RemoteInput
import android.content.ComponentName
import android.content.Intent
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.ui.HomeActivity
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import dralalio.launcher.notification.NotificationTest.Companion.message
import dralalio.launcher.notification.NotificationTest.Companion.rankings
import unnamed.FeedsTest.Companion.installApp
import unnamed.TileAdapter

/**
 * Notifications on the desktop's tiles and the popup of their expand button. Native
 * graphics, as the start command runs: the legacy Paint stand-in fails AppCompat's precomputed text.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NotificationTilesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val chat = "com.example.chat"
    /**
     * A getter, so the service is looked up from the current context on each use.
     */
    private val launcherApps get() = context.getSystemService(LauncherApps::class.java)

    /** Robolectric terminates the application after each test: the database may still be opening in the
     * background then, and closing it there deadlocks inside Room, so the view model is let go first. */
    @After
    fun closeNothingOnTeardown() = ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)

    @Before
    fun reset() {
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
        // Installs the chat package labelled "Chat" before each test, giving pinChat its one app
        // item.
        installApp(context, chat, "Chat")
    }

    /**
     * Up to 500 rounds of 50 ms of looper time plus 10 ms of real sleep each, then failure.
     */
    private fun waitUntil(check: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** The launcher loaded with setup done and the NotificationListener connected. */
    private fun startLauncher(): Pair<MainViewModel, NotificationListener> {
        val mainViewModel = LauncherApplication[context]
        // loader may be null before the view model creates it, hence the safe calls; completeSetup
        // is only called once the loader reports finished.
        waitUntil { mainViewModel.launcherState.loader?.finished?.value == true }
        mainViewModel.launcherState.loader!!.completeSetup()
        // Only after setup is completed does the launcher report loaded, so the listener connects
        // to a ready launcher.
        waitUntil { mainViewModel.launcherState.isLoaded }
        val listener = Robolectric.buildService(NotificationListener::class.java).create().get()
        listener.onListenerConnected()
        return mainViewModel to listener
    }

    /**
     * A MAIN/HOME intent, as the system uses to start a home screen; setup drives the activity
     * through create, start and resume.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get()

    /**
     * single() expects exactly one non-null app item, the one installed in reset.
     */
    private fun MainViewModel.pinChat() = feedManager.pinnedFeedData.add(saveStore.getAppItems().filterNotNull().single())

    /**
     * Collects the text of every TextView depth-first; chips and edit texts are TextViews, so
     * their text is included too.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Only attached children are visited, so rows scrolled out of view are missing from the
     * result.
     */
    private fun RecyclerView.holders() = (0 until childCount).map { getChildViewHolder(getChildAt(it)) }

    /**
     * singleOrNull gives null both when there is no preview and when there is more than one.
     */
    private fun HomeActivity.preview() = findViewById<RecyclerView>(R.id.recycler_view).holders()
        .filterIsInstance<TileAdapter.PreviewNotificationViewHolder>().singleOrNull()

    @Test
    fun aPostedMessageShowsItsPreviewOnTheDesktopTileAndItsRemovalTakesItOff() {
        val (mainViewModel, listener) = startLauncher()
        mainViewModel.pinChat()
        val home = home()
        // Waiting for the Chat label makes sure the tile is on screen before asserting it has no
        // preview yet.
        waitUntil { texts(home.findViewById(R.id.recycler_view)).contains("Chat") }
        assertNull(home.preview())

        val sbn = message()
        listener.onNotificationPosted(sbn, rankings(sbn))
        // The safe calls let the check run while the preview holder does not exist yet.
        waitUntil { home.preview()?.contentText?.text?.startsWith("See you at 5") == true }

        listener.onNotificationRemoved(sbn, rankings(sbn))
        // The preview must go while the Chat tile itself stays.
        waitUntil { home.preview() == null && texts(home.findViewById(R.id.recycler_view)).contains("Chat") }
    }

    @Test
    fun theExpandButtonOfAPreviewListsTheAppsShortcutsAndTheMessageWithItsReply() {
        // Without host permission, LauncherApps would not hand shortcuts to the launcher.
        shadowOf(launcherApps).setHasShortcutHostPermission(true)
        val (mainViewModel, listener) = startLauncher()
        // Chat publishes a shortcut; LauncherApps tells the launcher, which stores it.
        val shortcut = ShortcutInfo.Builder(context, "compose").setShortLabel("Compose")
            .setActivity(ComponentName(chat, "$chat.Main")).setIntent(Intent(Intent.ACTION_SEND)).build()
        // The builder takes the package from the test's context, so it is overwritten with chat;
        // the next line marks the shortcut dynamic through the hidden addFlags.
        ReflectionHelpers.setField(shortcut, "mPackageName", chat)
        ReflectionHelpers.callInstanceMethod<Any?>(shortcut, "addFlags", ClassParameter.from(Int::class.javaPrimitiveType!!, ShortcutInfo.FLAG_DYNAMIC))
        shadowOf(launcherApps).addDynamicShortcut(shortcut)
        // The DAO is queried on a fresh single-thread executor because Room rejects main-thread
        // queries unless they are allowed; every check makes its own executor.
        waitUntil { Executors.newSingleThreadExecutor().submit(Callable { mainViewModel.database.shortcutDao.getAll() }).get().isNotEmpty() }
        // A message arrives, then Chat becomes a favourite: its tile comes with the preview.
        val home = home()
        val sbn = message()
        listener.onNotificationPosted(sbn, rankings(sbn))
        // The post is processed before pinning, so the tile appears already carrying its preview.
        shadowOf(Looper.getMainLooper()).idle()
        mainViewModel.pinChat()
        waitUntil { home.preview() != null }

        home.preview()!!.expandButton.performClick()
        val popup = home.findViewById<View>(R.id.action_root_view)
        val rows = popup.findViewById<RecyclerView>(R.id.recycler_view)
        // The message comes first; the app's shortcut is listed below it.
        waitUntil { rows.holders().any { it is TileAdapter.ExpandedNotificationViewHolder } }
        // holders() sees only attached rows, so the list scrolls to row 1 to find the shortcut and
        // then back to row 0 for the message.
        rows.scrollToPosition(1)
        waitUntil { rows.holders().any { "Compose" in texts(it.itemView) } }
        rows.scrollToPosition(0)
        waitUntil { rows.holders().any { it is TileAdapter.ExpandedNotificationViewHolder } }
        // Exactly one expanded message row must be attached.
        val message = rows.holders().filterIsInstance<TileAdapter.ExpandedNotificationViewHolder>().single()
        assertEquals("Anna", message.appNameText.text.toString())

        // Its reply action opens the reply box, which answers the message.
        (message.chipGroup.getChildAt(0) as Chip).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, popup.findViewById<View>(R.id.reply_group).visibility)
        popup.findViewById<EditText>(R.id.reply_edit_text).setText("On my way")
        popup.findViewById<View>(R.id.reply_button_send).performClick()
        // The last reply broadcast must carry the typed text under the RemoteInput key "key_text".
        val sent = shadowOf(context).broadcastIntents.last { it.action == "reply" }
        assertEquals("On my way", RemoteInput.getResultsFromIntent(sent)!!.getCharSequence("key_text").toString())
    }
}
