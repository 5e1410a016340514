/*
 * Runs the launcher's start under Robolectric against apps registered in both the shadow package
 * manager and the shadow LauncherApps, then checks what reaches the Room database and the save
 * store. Each test clears the static view model in LauncherApplication, registers apps with
 * installApp and gets the view model through LauncherApplication[context]. It then polls with
 * waitUntil, which drains the main looper between checks, until loading is done. Database reads go
 * through onBackground, since the test thread is the main thread. One test instead gives the start
 * a hand-built version-40 database and checks its rows after the upgrade to 45.
 */
package dralalio.launcher.savesystem

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.content.pm.PackageInfo
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.os.Process
import android.preference.PreferenceManager
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.sql.PageKey
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
import unnamed.LabelProvider

/**
 * The launcher's own start (LauncherApplication -> LauncherSetup -> MigrateDatabaseTask ->
 * SetupHelper -> FirstStartTask) against apps installed in the shadow package manager.
 */
@RunWith(RobolectricTestRunner::class)
class SaveSystemTest {
    /**
     * user is the calling process's handle, used both to register activities and to look up the
     * serial number stored in each app row.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val user = Process.myUserHandle()
    /**
     * A getter, not a stored value, so each use asks the current context for the service whose
     * shadow holds the registered activities and sends the package callbacks.
     */
    private val launcherApps get() = context.getSystemService(LauncherApps::class.java)

    /** Robolectric terminates the application after each test: the database may still be opening in the
     * background then, and closing it there deadlocks inside Room, so the view model is let go first. */
    @After
    fun closeNothingOnTeardown() = ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)

    /**
     * Clearing the field before the test as well means no view model left there by an earlier test
     * is still set when this one starts.
     */
    @Before
    fun forgetViewModel() {
        ReflectionHelpers.setStaticField(LauncherApplication::class.java, "mainViewModel", null)
    }

    /**
     * Registers the package with the shadow package manager and its single exported activity,
     * named packageName + ".Main", with the shadow LauncherApps. The install time is fixed at
     * 1000, and flags goes to ApplicationInfo.flags, so FLAG_SYSTEM marks a system app.
     */
    private fun installApp(packageName: String, label: String, flags: Int = 0): LauncherActivityInfo {
        val appInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label; this.flags = flags }
        val activity = ActivityInfo().apply {
            this.packageName = packageName; name = "$packageName.Main"; nonLocalizedLabel = label; applicationInfo = appInfo; exported = true
        }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName; applicationInfo = appInfo; activities = arrayOf(activity); firstInstallTime = 1000
        })
        // The info is built by reflection from a LauncherActivityInfoInternal wrapping the
        // activity and this user; its label is what the import checks compare against.
        val info = ReflectionHelpers.callConstructor(LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, context),
            ClassParameter.from(LauncherActivityInfoInternal::class.java, LauncherActivityInfoInternal(activity, null, user)))
        shadowOf(launcherApps).addActivity(user, info)
        return info
    }

    /**
     * Polls up to 1000 times. Each round idles the main looper first, so work posted by background
     * tasks runs, then checks, then sleeps 10 ms, so it fails after roughly ten seconds plus idle
     * time.
     */
    private fun waitUntil(check: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /** Room refuses queries on the main thread, which is the test's thread. */
    private fun <T> onBackground(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()

    /**
     * Looks at the save store's app items, not the database; null items or null components never
     * match.
     */
    private fun MainViewModel.hasApp(packageName: String) = saveStore.getAppItems().any { it?.component?.packageName == packageName }

    @Test
    fun firstStartImportsAppsAndPackageChangesReachTheDatabase() {
        // Installed before the view model exists, so the first start finds both apps.
        installApp("com.example.mail", "Mail")
        val mapsInfo = installApp("com.example.maps", "Maps")
        val mainViewModel = LauncherApplication[context]
        // The loader may not exist yet; the safe calls turn that into false, so polling goes on
        // instead of throwing.
        waitUntil { mainViewModel.launcherState.loader?.finished?.value == true }
        // App rows store the user as this serial number, which the row check and the DAO lookups
        // below rely on.
        val serial = mainViewModel.userManager.getSerialNumber(user)

        val rows = onBackground { mainViewModel.database.appDao.loadItems() }
        assertEquals(setOf("com.example.mail", "com.example.maps"), rows.map { it.packageName }.toSet())
        val maps = rows.first { it.packageName == "com.example.maps" }
        assertEquals(mapsInfo.label.toString(), maps.label)
        assertEquals(serial, maps.user)
        // The row's id also resolves in the save store, so the import reached both places.
        assertNotNull(mainViewModel.saveStore.getAppItem(maps.id))

        // Registering the app is not enough on its own; the package-added callback is what tells
        // the launcher.
        installApp("com.example.notes", "Notes")
        shadowOf(launcherApps).notifyPackageAdded("com.example.notes")
        // Waits on the save store first, then looks the row up in the database by package, class
        // name com.example.notes.Main and serial.
        waitUntil { mainViewModel.hasApp("com.example.notes") }
        assertNotNull(onBackground { mainViewModel.database.appDao.findId("com.example.notes", "com.example.notes.Main", serial) })

        // Only the callback reports the removal; the package stays registered in the shadow
        // package manager.
        shadowOf(launcherApps).notifyPackageRemoved("com.example.mail")
        waitUntil { !mainViewModel.hasApp("com.example.mail") }
        assertTrue(onBackground { mainViewModel.database.appDao.getItemsByPackage("com.example.mail", serial) }.isEmpty())
    }

    @Test
    fun databaseAtVersion40OpensAt45WithItsRowsKept() {
        // Installed, so the package sync after the load keeps the row and refreshes its label.
        val mailInfo = installApp("com.example.mail", "Mail")
        // Written before the view model is created, so the start sees BOOT_STATE as 1 rather than
        // unset.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("dralalio.launcher.key.BOOT_STATE", 1).commit()
        // The test relies on the launcher opening its database under this file name, so this
        // hand-made file is what gets upgraded.
        val file = context.getDatabasePath("DataBase")
        file.parentFile!!.mkdirs()
        // Only AppEntity gets its full column list; the other tables carry just the columns the
        // rows below need.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE AppEntity (id INTEGER NOT NULL PRIMARY KEY, package_name TEXT NOT NULL, class_name TEXT NOT NULL, flags INTEGER NOT NULL, icon_color_vibrant INTEGER NOT NULL, version_code INTEGER NOT NULL, install_date INTEGER NOT NULL, added_to_db_date INTEGER NOT NULL, last_updated_date INTEGER NOT NULL, usage_rank INTEGER NOT NULL, app_type INTEGER NOT NULL, modified_icon BLOB NOT NULL, label TEXT NOT NULL, corrected_label TEXT NOT NULL)")
            db.execSQL("CREATE UNIQUE INDEX index_AppEntity_package_name_class_name ON AppEntity (package_name, class_name)")
            db.execSQL("CREATE TABLE ShortcutEntity (id INTEGER NOT NULL PRIMARY KEY)")
            db.execSQL("CREATE TABLE WidgetEntity (id INTEGER NOT NULL PRIMARY KEY)")
            db.execSQL("CREATE TABLE NSCEntity (id INTEGER NOT NULL PRIMARY KEY, shortcut_id TEXT NOT NULL)")
            db.execSQL("CREATE INDEX index_NShortcutEntity_shortcut_id ON NSCEntity (shortcut_id)")
            db.execSQL("CREATE TABLE FeedEntity (id INTEGER NOT NULL, type INTEGER NOT NULL, feed_type INTEGER NOT NULL, feed_index INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE OcEntity (date INTEGER NOT NULL PRIMARY KEY, id INTEGER NOT NULL)")
            // Values in column order give id 7, usage_rank 4 and label Mail; the id and usage rank
            // are checked after the upgrade.
            db.execSQL("INSERT INTO AppEntity VALUES (7, 'com.example.mail', 'com.example.mail.Main', 0, 0, 1, 1000, 2000, 3000, 4, 5, x'00', 'Mail', 'mail')")
            // A feed row for item 7 with feed_type 4 and feed_index 0, expected back as PageKey(7,
            // 0) from getPageKeys(4, 0).
            db.execSQL("INSERT INTO FeedEntity VALUES (7, 0, 4, 0)")
            // One OcEntity row, so statsDao.count() must return 1 after the upgrade.
            db.execSQL("INSERT INTO OcEntity VALUES (5000, 7)")
            // Set inside use, so the version is written before the file is closed and handed to
            // the launcher.
            db.version = 40
        }

        val mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.isLoaded }

        val database = mainViewModel.database
        // Reading through Room's open helper must report 45, so the upgrade from 40 has run.
        assertEquals(45, onBackground { database.openHelper.readableDatabase.version })
        // The package sync runs after the load, so the label is refreshed a little later.
        waitUntil { onBackground { database.appDao.getSavedItem(7) }?.label == mailInfo.label.toString() }
        val app = onBackground { database.appDao.getSavedItem(7) }!!
        // The usage rank written as 4 in the old schema survives the upgrade.
        assertEquals(4, app.usageRank)
        assertEquals(listOf(PageKey(7, 0)), onBackground { database.pageDao.getPageKeys(4, 0) })
        assertEquals(1L, onBackground { database.statsDao.count() })
    }

    @Test
    fun preinstalledSystemAppIsImportedAsASystemApp() {
        installApp("com.example.clock", "Clock", ApplicationInfo.FLAG_SYSTEM)
        val mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.loader?.finished?.value == true }
        val clock = onBackground { mainViewModel.database.appDao.loadItems() }.single { it.packageName == "com.example.clock" }
        // Only bit 8 of the stored flags is checked, so any other bits set during the import do
        // not change the result.
        assertEquals(8, clock.flags and 8)
    }

    @Test
    fun legacyShortcutWithOnlyAnIconResourceKeepsItsIcon() {
        installApp("com.example.notes", "Notes")
        val mainViewModel = LauncherApplication[context]
        waitUntil { mainViewModel.launcherState.loader?.finished?.value == true }
        // A legacy shortcut intent with a target, a name and an icon resource, but no icon bitmap
        // extra.
        val data = Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent(Intent.ACTION_VIEW).setPackage("com.example.notes"))
            .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Note")
            .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, android.R.drawable.ic_dialog_info))
        // Runs on a worker thread like the DAO calls; the icon resource alone must be enough to
        // produce a non-null icon.
        assertNotNull(onBackground { ShortcutEntityFactory.createFromIntent(mainViewModel, LabelProvider(mainViewModel), data) }.icon)
    }
}
