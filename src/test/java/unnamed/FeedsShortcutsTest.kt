package unnamed

import android.content.Intent
import android.content.pm.IPinItemRequest
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.view.View
import android.widget.FrameLayout
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.ui.AddItemActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import unnamed.FeedsTest.Companion.onBackground
import unnamed.FeedsTest.Companion.startLauncher
import unnamed.FeedsTest.Companion.waitUntil

/** App shortcuts and pin requests. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FeedsShortcutsTest.PinningLauncherApps::class])
class FeedsShortcutsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val user = Process.myUserHandle()
    private val launcherApps get() = context.getSystemService(LauncherApps::class.java)

    /**
     * Robolectric's LauncherApps drops pinned shortcuts from its list, cannot query them and cannot
     * start one: here pinning sets the system's pinned flag, queries match it and a start opens the
     * shortcut's intent.
     */
    @Implements(LauncherApps::class)
    class PinningLauncherApps : ShadowLauncherApps() {
        @Implementation
        override fun pinShortcuts(packageName: String, shortcutIds: List<String>, user: UserHandle) {
            // Pinning replaces the package's whole pinned set. Ids left out are unpinned, e.g.
            // pinning ["reply"] clears the flag on "compose".
            val changed = published.filter { it.`package` == packageName }
            changed.forEach { setPinned(it, it.id in shortcutIds) }
            // shortcutsChanged is reached by reflection. It notifies the registered callbacks with
            // every shortcut of the package.
            ReflectionHelpers.callInstanceMethod<Any?>(this, "shortcutsChanged",
                ClassParameter.from(String::class.java, packageName), ClassParameter.from(List::class.java, changed))
        }

        /** Robolectric answers only queries for dynamic shortcuts; this one also matches pinned ones. */
        @Implementation
        override fun getShortcuts(query: LauncherApps.ShortcutQuery, user: UserHandle): List<ShortcutInfo> {
            // ShortcutQuery exposes no getters, so its fields are read by reflection. A null
            // package or id list means no restriction.
            val flags = ReflectionHelpers.getField<Int>(query, "mQueryFlags")
            val packageName = ReflectionHelpers.getField<String?>(query, "mPackage")
            val ids = ReflectionHelpers.getField<List<String>?>(query, "mShortcutIds")
            return published.filter {
                (packageName == null || it.`package` == packageName) && (ids == null || it.id in ids) &&
                    ((flags and LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC != 0 && it.isDynamic) ||
                        (flags and LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED != 0 && it.isPinned))
            }
        }

        @Implementation
        override fun startShortcut(packageName: String, shortcutId: String, sourceBounds: Rect?, startActivityOptions: Bundle?, user: UserHandle) {
            // An unknown id throws here rather than starting nothing.
            val shortcut = published.first { it.`package` == packageName && it.id == shortcutId }
            // The start comes from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
            RuntimeEnvironment.getApplication().startActivity(Intent(shortcut.intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        companion object {
            val published = ArrayList<ShortcutInfo>()

            /**
             * ShortcutInfo's flag setters are hidden, hence the reflection.
             */
            fun setPinned(shortcut: ShortcutInfo, pinned: Boolean) =
                ReflectionHelpers.callInstanceMethod<Any?>(shortcut, if (pinned) "addFlags" else "clearFlags",
                    ClassParameter.from(Int::class.javaPrimitiveType!!, ShortcutInfo.FLAG_PINNED))
        }
    }

    /** Robolectric terminates the application after each test: the database may still be opening in the
     * background then, and closing it there deadlocks inside Room, so the view model is let go first. */
    @After
    fun closeNothingOnTeardown() = ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)

    @Before
    fun forgetViewModel() {
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
        PinningLauncherApps.published.clear()
    }

    private fun publish(id: String, label: String, uri: String): ShortcutInfo {
        val shortcut = ShortcutInfo.Builder(context, id).setShortLabel(label).setIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri))).build()
        // The Builder sets no dynamic flag. Without it, the query above would not match the
        // shortcut as dynamic.
        ReflectionHelpers.callInstanceMethod<Any?>(shortcut, "addFlags", ClassParameter.from(Int::class.javaPrimitiveType!!, ShortcutInfo.FLAG_DYNAMIC))
        PinningLauncherApps.published += shortcut
        // The shortcut is also added to Robolectric's own list, so its dynamic-shortcut handling
        // sees it too.
        shadowOf(launcherApps).addDynamicShortcut(shortcut)
        return shortcut
    }

    @Test
    fun publishedShortcutsBecomeItemsAndAnAcceptedPinRequestAddsATileThatOpensItsIntent() {
        // Without host permission the launcher cannot query shortcuts.
        shadowOf(launcherApps).setHasShortcutHostPermission(true)
        publish("compose", "Compose", "mailto:someone@example.com")
        val mainViewModel = startLauncher(context)

        // The shortcuts an app publishes are read into the database and listed as items.
        mainViewModel.shortcutManager.resetInitialization()
        waitUntil { onBackground { mainViewModel.shortcutManager.getAllItems() }.any { it is ShortcutItemInfo && it.label == "Compose" } }

        // A pin request from the app, accepted on the confirmation screen.
        val reply = publish("reply", "Reply", "https://example.com/reply")
        // accept pins through LauncherApps, so the pinned flag and the change callback follow as
        // they would for a system request.
        val inner = object : IPinItemRequest.Stub() {
            override fun isValid() = true
            override fun accept(options: Bundle?): Boolean {
                launcherApps.pinShortcuts(reply.`package`, listOf("reply"), user)
                return true
            }
            override fun getShortcutInfo() = reply
            override fun getAppWidgetProviderInfo() = null
            override fun getExtras() = null
        }
        val request = LauncherApps.PinItemRequest(inner, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT)
        val screen = Robolectric.buildActivity(AddItemActivity::class.java,
            Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT).putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, request)).setup().get()
        screen.findViewById<View>(R.id.button_positive).performClick()
        waitUntil { mainViewModel.saveStore.getShortcuts().any { it.shortcutId == "reply" && it.isPinned() } }
        val item = mainViewModel.saveStore.getShortcuts().first { it.shortcutId == "reply" }

        // Its tile in all apps starts the shortcut's intent.
        val allApps = mainViewModel.screenManager.allAppsScreen.also { it.refresh() }
        waitUntil { allApps.items.any { (it as? ItemProvider)?.item == item } }
        val tile = allApps.items.first { (it as? ItemProvider)?.item == item }
        tile.onItemClick(TileAdapter.createViewHolder(mainViewModel, object : TileListener {
            override fun attachClickListener(holder: TileAdapter.TileViewHolder, view: View) {}
            override fun attachLongClick(holder: TileAdapter.TileViewHolder, view: View) {}
        }, FrameLayout(screen), 0), View(screen))
        // The shortcut is started from the application, so its intent is captured on the
        // application context.
        assertEquals(Uri.parse("https://example.com/reply"), shadowOf(context).nextStartedActivity.data)

        // The details sheet's remove row (28) unpins it and it leaves the items.
        mainViewModel.shortcutManager.unpinShortcut(item)
        // LauncherApps reports the change and the launcher syncs the package a second later; the
        // shortcut leaves the stored items just after it leaves the shortcut list.
        waitUntil {
            // Each pass advances 200 ms, so the one-second delayed sync runs after about five
            // passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            mainViewModel.saveStore.getShortcuts().none { it.shortcutId == "reply" && it.isPinned() } &&
                item !in mainViewModel.saveStore.getItems(mainViewModel)
        }
        // The screen is refreshed after the removal before the check.
        allApps.refresh()
        waitUntil { allApps.items.none { (it as? ItemProvider)?.item == item } }
    }
}
