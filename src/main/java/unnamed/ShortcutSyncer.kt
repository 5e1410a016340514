/*
 * All the work runs in the constructor. For each package and user, the shortcut rows stored in the
 * database are compared with the shortcuts LauncherApps reports. A row changes when its install
 * time or pinned state differs, a stored row with no reported match is deleted, and a reported
 * shortcut with no stored row is inserted. Pinned additions, changes and removals are collected in
 * changeQueue for the caller to read after construction. A failed database read skips only that
 * package, and a failure on one shortcut is reported while the rest go on.
 */
package unnamed

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.LauncherAppsCallback
import dralalio.launcher.savesystem.ShortcutEntityFactory
import dralalio.launcher.savesystem.sql.PageKey
import dralalio.launcher.util.ItemList
import dralalio.launcher.util.PackageUserKey
import dralalio.launcher.util.showAndLog

/**
 * When adding a shortcut, we do this:
 * - insert a new ShortcutEntity into the database
 * - if it is pinned, add a ShortcutItemInfo to the ItemChangeQueue
 */
class ShortcutSyncer(private val mainViewModel: MainViewModel, customLauncherApps: LauncherAppsCallback, packageUserList: ItemList<PackageUserKey>) {
    /**
     * Rows read here are AppDetails values, so the same list type is compared against
     * LauncherApps results.
     */
    private val shortcutDao: UsageDao = mainViewModel.database.shortcutDao
    private val labelProvider = LabelProvider(mainViewModel)
    val changeQueue = ItemChangeQueue(mainViewModel)

    init {
        Log.log("updatingShortcuts of packages: $packageUserList")

        for ((packageName, packageUser) in packageUserList) {
            val user = mainViewModel.userManager.getUserHandle(packageUser)
            val shortcutsInDb = try {
                shortcutDao.findStoredShortcuts(packageName, packageUser)
            } catch (e: Exception) {
                e.showAndLog(mainViewModel.context)
                continue
            }
            // Without a user handle the reported list is empty. No stored shortcut then finds a
            // match, so every stored shortcut of that package is removed.
            val shortcutInLauncherApps = if (user != null) {
                ArrayList(customLauncherApps.getShortcutsForPackage(packageName, user))
            } else {
                ArrayList<AppDetails>(0)
            }
            syncShortcuts(shortcutsInDb, shortcutInLauncherApps)
        }
    }

    private fun syncShortcuts(shortcutsInDb: List<AppDetails>, shortcutsInLauncherApps: MutableList<AppDetails>) {
        // Matching is by shortcut id: on both sides AppDetails' package name slot holds the id (the
        // data uri holds the package).
        for (shortcutFromDb in shortcutsInDb) {
            var found = -1
            // the search does not stop at the first match, so the last matching index is kept
            for ((i, shortcutFromLauncherApps) in shortcutsInLauncherApps.withIndex()) {
                if (shortcutFromDb.getPackageName() == shortcutFromLauncherApps.getPackageName()) {
                    // Only a difference in install time or pinned state causes an update; other
                    // differing fields are left as they are.
                    if (shortcutFromDb.getInstallTime() != shortcutFromLauncherApps.getInstallTime()
                        || shortcutFromDb.isPinned() != shortcutFromLauncherApps.isPinned()) {
                        updateShortcut(shortcutFromDb, shortcutFromLauncherApps)
                    }
                    found = i
                }
            }

            // Example: stored [a], reported [a, b]. a matches at index 0 and is removed from the
            // reported list, which leaves [b] to be added. If ids repeat, only the last match is
            // removed and the earlier copies are treated as new.
            if (found >= 0) {
                shortcutsInLauncherApps.removeAt(found)
            } else {
                removeShortcut(shortcutFromDb)
            }
        }


        // Entries left here had no stored row with the same shortcut id.
        if (shortcutsInLauncherApps.isNotEmpty()) {
            Log.log("added: %s", shortcutsInLauncherApps)

            for (shortcut in shortcutsInLauncherApps) {
                addShortcut(shortcut)
            }
        }
    }

    private fun addShortcut(shortcut: AppDetails) {
        try {
            // The entity is inserted first, and its id is then read back by package name, shortcut
            // id and user. A pinned shortcut can only be queued once that id is known, and a
            // missing id throws into the catch.
            val shortcutEntity = ShortcutEntityFactory.createFromShortcut(mainViewModel, labelProvider, shortcut, false)
            shortcutDao.insert(shortcutEntity)
            if (shortcut.isPinned()) {
                val id = shortcutDao.findId(shortcutEntity.packageName, shortcutEntity.shortcutId, shortcutEntity.user)
                        ?: throw IllegalStateException("id is null")
                shortcutEntity.id = id
                changeQueue.addItem(ShortcutItemInfo(mainViewModel, shortcutEntity))
            }
        } catch (e: Exception) {
            e.showAndLog(mainViewModel.context)
        }
    }

    private fun updateShortcut(localShortcut: AppDetails, remoteShortcut: AppDetails) {
        try {
            // The stored row is found by data uri, shortcut id and last-updated value. If no row
            // is found, the exception is reported and nothing is written.
            val oldShortcutEntity = shortcutDao.find(localShortcut.getDataUri()!!, localShortcut.getPackageName(), localShortcut.getLastUpdated())
                    ?: throw RuntimeException("oldShortcutEntity is null")
            val shortcutEntity = ShortcutEntityFactory.createFromShortcut(mainViewModel, labelProvider, remoteShortcut, false, null)
            // State from the stored entity is carried into the freshly built one before it
            // overwrites the row.
            ShortcutEntityFactory.copyState(oldShortcutEntity, shortcutEntity)
            shortcutDao.update(shortcutEntity)

            // Four cases: pinned before and now queues a change that is flagged when the label
            // changed; newly pinned adds an item; no longer pinned removes it; never pinned queues
            // nothing.
            if (remoteShortcut.isPinned()) {
                if (localShortcut.isPinned()) {
                    val shortcutItem = mainViewModel.saveStore.findShortcut(shortcutEntity.id)
                    if (shortcutItem != null) {
                        changeQueue.addChange(ItemChangeQueue.ShortcutItemChange(shortcutItem, shortcutEntity), shortcutEntity.label != oldShortcutEntity.label)
                    }
                } else {
                    changeQueue.addItem(ShortcutItemInfo(mainViewModel, shortcutEntity))
                }
            } else {
                if (localShortcut.isPinned()) {
                    changeQueue.removeItem(PageKey(shortcutEntity.id, 2))
                }
            }
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
    }

    private fun removeShortcut(localShortcut: AppDetails) {
        try {
            // If no id is found, nothing is deleted and nothing is queued.
            val id = shortcutDao.findId(localShortcut.getDataUri()!!, localShortcut.getPackageName(), localShortcut.getLastUpdated())
            if (id != null) {
                shortcutDao.deleteById(id)
                val database = mainViewModel.database
                // statistics
                database.statsDao.removeRange(id, 2)

                // if pinned
                if (localShortcut.isPinned()) {
                    // A pinned shortcut is also taken out of the stored pages and queued for
                    // removal, so it leaves both the database and the screen.
                    database.pageDao.removeItems(listOf(PageKey(id, 2).toPacked()), 1)
                    changeQueue.removeItem(PageKey(id, 2))
                }
            }
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
    }
}
