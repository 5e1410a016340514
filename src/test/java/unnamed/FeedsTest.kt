package unnamed

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.Process
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.MainViewModel
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** Favourites, hidden apps and their feeds, through the launcher's own start. */
@RunWith(RobolectricTestRunner::class)
class FeedsTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Robolectric terminates the application after each test: the database may still be opening in the
     * background then, and closing it there deadlocks inside Room, so the view model is let go first. */
    @After
    fun closeNothingOnTeardown() = ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)

    @Before
    fun forgetViewModel() {
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
    }

    @Test
    fun pickedFavouritesKeepTheirOrderAndHiddenAppsLeaveTheListsAcrossARestart() {
        // This installs ten apps, app0 to app9, labelled APP0 to APP9.
        val names = (0..9).map { "app$it" }
        names.forEach { installApp(context, "com.example.$it", it.uppercase()) }
        var mainViewModel = startLauncher(context)
        // Items are looked up by package, so nothing depends on the order getItems returns.
        val apps = names.associateWith { n -> mainViewModel.saveStore.getItems(mainViewModel).first { it.packageUser.packageName == "com.example.$n" } }

        // The picker: apps are checked in this order, then the FAB submits them.
        val picked = listOf(apps.getValue("app3"), apps.getValue("app0"), apps.getValue("app7"))
        val picker = AddFavoritesMode(mainViewModel, false)
        picked.forEach { picker.updateItem(it, true) }
        // Detaching the picker submits the checked apps in the order they were checked.
        picker.onDetachedHook()
        assertEquals(picked, mainViewModel.feedManager.pinnedFeedData.itemList())

        // More than eight is refused: the favourites stay as they were.
        val tooMany = AddFavoritesMode(mainViewModel, false)
        // Nine checked apps exceed the limit of eight.
        apps.values.take(9).forEach { tooMany.updateItem(it, true) }
        tooMany.submitItems(tooMany.checkedItems)
        assertEquals(picked, mainViewModel.feedManager.pinnedFeedData.itemList())

        // Hiding (the details sheet's row 14) takes the app out of all apps and search.
        val hidden = apps.getValue("app5")
        mainViewModel.feedManager.blacklist.add(hidden)
        val allApps = mainViewModel.screenManager.allAppsScreen.also { it.refresh() }
        // Ten installed apps minus the hidden one leaves 9 tiles.
        waitUntil { tilesOf(allApps).size == 9 }
        assertFalse(tilesOf(allApps).contains(hidden))
        val search = SearchScreen(mainViewModel).also { it.setQuery("app") }
        waitUntil { tilesOf(search).contains(apps.getValue("app4")) }
        assertFalse(tilesOf(search).contains(hidden))

        // Feed pages are written asynchronously. Polling off the main thread waits for the hidden
        // and favourite keys to be stored.
        waitUntil { onBackground { mainViewModel.database.pageDao.getPageKeys(9, 0) } == listOf(hidden.infoId) }
        waitUntil { onBackground { mainViewModel.database.pageDao.getPageKeys(4, 0) } == picked.map { it.infoId } }

        // A new view model over the same database reads both feeds back.
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
        mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.isLoaded }
        assertEquals(picked.map { it.infoId }, mainViewModel.feedManager.pinnedFeedData.itemList().map { it.infoId })
        assertEquals(listOf(hidden.infoId), mainViewModel.feedManager.blacklist.itemList().map { it.infoId })
    }

    @Test
    fun addingToAFeedTakesTheItemOutOfItsDependents() {
        installApp(context, "com.example.mail", "Mail")
        val mainViewModel = startLauncher(context)
        val mail = mainViewModel.saveStore.getItems(mainViewModel).first()
        val feeds = mainViewModel.feedManager
        feeds.pinnedFeedData.add(mail)
        feeds.blacklist.add(mail)
        // Adding to the blacklist removed the app from the favourites.
        assertFalse(feeds.pinnedFeedData.contains(mail))
        feeds.pinnedFeedData.add(mail)
        assertTrue(feeds.pinnedFeedData.contains(mail))
        // Adding twice keeps one entry.
        feeds.pinnedFeedData.add(mail)
        assertEquals(1, feeds.pinnedFeedData.itemList().size)
    }

    @Test
    fun theEditScreensClockSwapExchangesTheClockAndTheWidgetRow() {
        installApp(context, "com.example.mail", "Mail")
        val mainViewModel = startLauncher(context)
        // commit() writes the flag before shouldUpdate reads it.
        mainViewModel.prefs.edit().putBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", true).commit()
        val section = HomeItemsSection(mainViewModel)
        // shouldUpdate rebuilds the section's items from the preference.
        section.shouldUpdate()
        // [clock, widget row] becomes [widget row, clock]
        assertTrue(section.items[0] !is ClockItem)
        assertTrue(section.items[1] is ClockItem)
    }

    companion object {
        private val user = Process.myUserHandle()

        fun installApp(context: Context, packageName: String, label: String) {
            val appInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
            val activity = ActivityInfo().apply {
                this.packageName = packageName; name = "$packageName.Main"; nonLocalizedLabel = label; applicationInfo = appInfo; exported = true
            }
            shadowOf(context.packageManager).installPackage(PackageInfo().apply {
                this.packageName = packageName; applicationInfo = appInfo; activities = arrayOf(activity); firstInstallTime = 1000
            })
            // The LauncherActivityInfo constructor is hidden, so it is called by reflection.
            val info = ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
                ClassParameter.from(Context::class.java, context),
                ClassParameter.from(LauncherActivityInfoInternal::class.java, LauncherActivityInfoInternal(activity, null, user)))
            // Registering with LauncherApps lets the launcher's import find the activity.
            shadowOf(context.getSystemService(LauncherApps::class.java)).addActivity(user, info)
        }

        /** First start imports the installed apps; setup is then marked done, as the first-start picker does. */
        fun startLauncher(context: Context): MainViewModel {
            val mainViewModel = LauncherApplication[context]
            // The loader finishing, not just isLoaded, means the installed apps have been
            // imported.
            waitUntil { mainViewModel.launcherState.loader?.finished?.value == true }
            // commit() stores the boot state synchronously before the caller goes on.
            mainViewModel.prefs.edit().putInt("dralalio.launcher.key.BOOT_STATE", 1).commit()
            return mainViewModel
        }

        /**
         * This only drains due messages and never advances the clock. Delayed posts need idleFor,
         * as the shortcut test adds inside its check. That allows about 30 s of sleeping before
         * failing.
         */
        fun waitUntil(check: () -> Boolean) {
            repeat(3000) {
                shadowOf(Looper.getMainLooper()).idle()
                if (check()) return
                Thread.sleep(10)
            }
            fail("timed out")
        }

        /** Room refuses queries on the main thread, which is the test's thread. */
        fun <T> onBackground(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()

        /** The items a screen's tiles show. */
        fun tilesOf(screen: ScreenBase): List<ItemInfo> = screen.items.mapNotNull { (it as? ItemProvider)?.item }
    }
}
