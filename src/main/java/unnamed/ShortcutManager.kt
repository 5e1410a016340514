/*
 * Manages the launcher's shortcut items. It syncs system shortcuts into the shortcut database once
 * packages are ready, creates, pins and unpins shortcut rows, and hands search and intent work to
 * a SesameManager. Work is launched as coroutines on the main dispatcher. Database access moves to
 * LauncherUtils.dispatcher, and the results are gathered in an ItemChangeQueue that is committed
 * back on the main thread. Sync state is held in two SharedPreferences flags and the in-memory
 * shortcutsSynced flag: onPackagesReady starts initShortcuts, and resetInitialization clears the
 * state and runs it again. Request code 5402 ties startShortcutConfig to onActivityResult.
 */
package unnamed

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentSender
import android.content.SharedPreferences
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.UserHandle
import android.widget.Toast
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.LauncherAppsCallback
import dralalio.launcher.savesystem.ShortcutEntityFactory
import dralalio.launcher.savesystem.sql.PageKey
import dralalio.launcher.sesame.SesameManager
import dralalio.launcher.util.ComponentKey
import dralalio.launcher.util.ItemList
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.LauncherUtils2
import dralalio.launcher.util.PackageUserKey
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.ShortcutAction
import ninja.sesame.lib.bridge.v1.SuggestOnComplete
import kotlin.coroutines.CoroutineContext

/** This class manages pinning shortcut entities and interfaces with [sesameManager]. */
class ShortcutManager(val mainViewModel: MainViewModel, private val customLauncherApps: LauncherAppsCallback) : LauncherController.Listener, CoroutineScope {
    /**
     * Guards initShortcuts so the sync runs at most once per instance until resetInitialization
     * clears it. It is set as soon as the work is launched, not when that work finishes.
     */
    private var shortcutsSynced = false
    private val prefs: SharedPreferences = mainViewModel.prefs
    private val sesameManager = SesameManager(mainViewModel)

    /**
     * Registering as a listener makes onPackagesReady reach initShortcuts; the color observer is
     * attached right away.
     */
    init {
        mainViewModel.launcherController.addListener(this)
        keepFolderColorsUpdated()
    }

    /**
     * Every launch here starts on the main thread, and blocking work is moved off with
     * withContext. The context holds no Job, so launched coroutines have no common parent that
     * could cancel them through this scope.
     */
    override val coroutineContext: CoroutineContext get() = Dispatchers.Main

    private fun initShortcuts() {
        // Without host permission, shortcutsSynced stays false, so a later onPackagesReady tries
        // again.
        if (shortcutsSynced || !customLauncherApps.hasHostPermission()) return

        // On API 25+, once the flag is set, only packages that already have type 0 rows are
        // resynced. For example, rows (pkgA,u0), (pkgA,u0) and (pkgB,u0) give the two keys pkgA/u0
        // and pkgB/u0. Without the flag, a full load runs.
        if (LauncherUtils2.sdkAtLeast25) {
            // We should sync with N Shortcuts:
            if (prefs.getBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)) {
                // Resyncs every package that has stored system shortcuts.
                launch { onNShortcutsChanged(withContext(LauncherUtils.dispatcher) { mainViewModel.database.shortcutDao.getAll().filter { it.type == 0 }.map { PackageUserKey(it.packageName, it.user) }.distinct().toCollection(ItemList()) }) }
            } else {
                // Just initialize N Shortcuts as a one-time thing
                loadAllNSCs()
            }
        } else {
            // Before API 25, loadAllNSCs only deletes old category 0 rows, because its load list
            // is empty, and then sets the flag.
            if (!prefs.getBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", false)) {
                loadAllNSCs()
            }
        }

        // Set synchronously while the load is still running, so a second call made before it
        // finishes returns early.
        shortcutsSynced = true
    }

    private fun keepFolderColorsUpdated() {
        // Each color-scheme emission reloads every shortcut on the Default dispatcher, then calls
        // clearAndRemove on the type 3 items back on the main thread.
        mainViewModel.wallpaper.colorSchemeLiveData.observeForever {
            // New Colors might be available! Re-color the Folders:
            launch {
                val shortcuts = withContext(Dispatchers.Default) {
                    mainViewModel.saveStore.getShortcuts()
                }

                for (item in shortcuts) {
                    if (item.type == 3) {
                        item.clearAndRemove()
                    }
                }
            }
        }
    }

    /**
     * Replaces all category 0 rows. It removes their stats entries and rows, queries shortcuts for
     * each user profile, converts them to entities and inserts them. The flag is written only when
     * both the delete and the insert succeed; because shortcutsSynced is already true, a failure
     * is retried only after resetInitialization.
     */
    private fun loadAllNSCs() {
        launch {
            var initialized = false
            withContext(LauncherUtils.dispatcher) {
                val shortcutDao = mainViewModel.database.shortcutDao

                // Delete all old N Shortcuts, if present:
                try {
                    val ids = shortcutDao.findIdsByCategory(0)
                    if (ids.isNotEmpty()) {
                        val statsDao = mainViewModel.database.statsDao
                        val keys = ids.map { PageKey(it, 2) }
                        // Stats entries are removed before the rows. If either call throws, the
                        // rows that remain stay in place and the whole load stops.
                        statsDao.removeInfos(keys)

                        shortcutDao.deleteIds(ids.toIntArray())
                    }
                } catch (e: Exception) {
                    ErrorReporter.report(e)
                    // Leaves initialized false, so setInitialized writes nothing.
                    return@withContext
                }

                // Load N Shortcuts:
                val shortcutInfo = if (LauncherUtils2.sdkAtLeast25) {
                    val tmp = ArrayList<AppDetails>()
                    // One query per user profile; the results are joined into one list.
                    for (handle in mainViewModel.userManager.userProfiles) {
                        tmp.addAll(customLauncherApps.getShortcuts(handle))
                    }

                    tmp
                } else {
                    emptyList<AppDetails>()
                }

                val labelProvider = LabelProvider(mainViewModel)
                val entities = ArrayList<ShortcutEntity>(shortcutInfo.size)
                shortcutInfo.forEach {
                    // the entity creation can return null
                    ShortcutEntityFactory.createFromShortcut(mainViewModel, labelProvider, it, false)?.let { entity ->
                        entities.add(entity)
                    }
                }

                // Send them to the DB:
                try {
                    shortcutDao.insertAll(entities)
                } catch (e: Exception) {
                    // An insert failure is swallowed without a report; the flag stays unset.
                    return@withContext
                }
                initialized = true
            }

            // Runs on the main thread after the database work has finished.
            setInitialized(initialized)
        }
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns false for any other request code so the caller can route the result elsewhere.
        // Code 5402 is always consumed, even when the result was cancelled.
        if (requestCode != 5402) return false

        if (resultCode == Activity.RESULT_OK && data != null) {
            // On API 26+, a PinItemRequest in the data is accepted only if it is a valid shortcut
            // request; any other request shows an error.
            if (LauncherUtils2.sdkAtLeast26) {
                val request = LauncherUtils.getPinItemRequest(data)
                if (request != null) {
                    // Only a valid shortcut request is accepted; the legacy path below then does not
                    // run, so the shortcut is not added twice.
                    if (request.requestType == LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT && request.isValid) {
                        request.accept()
                    } else {
                        ErrorReporter.showError(mainViewModel.context,
                                IllegalArgumentException("Pin item request invalid. Type: ${request.requestType}, isValid: ${request.isValid}"))
                    }
                }
            }
            // The legacy path runs only below API 26 or when the data has no pin request, so an
            // invalid pin request never falls through to it.
            if (!LauncherUtils2.sdkAtLeast26 || LauncherUtils.getPinItemRequest(data) == null) createAndPinLegacyShortcut(data)
        }
        return true
    }

    /**
     * The argument is ignored. Every call reaches initShortcuts, which does nothing after the
     * first sync.
     */
    override fun onPackagesReady(packageUser: Long) {
        initShortcuts()
    }

    override fun onCleared() {
    }

    private fun setInitialized(initialized: Boolean) {
        if (initialized) {
            // Writes the flag for the SDK path that initShortcuts checks, using an asynchronous
            // apply.
            prefs.edit().putBoolean(if (LauncherUtils2.sdkAtLeast25) "dralalio.launcher.key.N_SHORTCUTS_INITIALIZED"
                    else "dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", true).apply()
        }
    }

    fun getIntent(packageUser: PackageUserKey): Intent? {
        return sesameManager.getIntent(packageUser)
    }

    fun getIcon(shortcutInfo: ShortcutInfo, density: Int): Drawable? {
        return customLauncherApps.loadShortcutIcon(shortcutInfo, density)
    }

    /**
     * Only a ShortcutAppHsi yields items: the database rows matching its component's package,
     * class and user serial. A missing user handle falls back to the current user. Runs on the
     * caller's thread, and database errors are reported and give an empty list.
     */
    fun getItems(itemInfo: ItemInfo): List<ItemInfo> {
        return when (itemInfo) {
            is ShortcutAppHsi -> {
                itemInfo.component.let {
                    // User serial for querying the DB
                    val userSerial = mainViewModel.userManager.getSerialNumber(it.userHandle ?: mainViewModel.userManager.currentUser)
                    val db = mainViewModel.database

                    sesameManager.isAvailable()

                    try {
                        db.shortcutDao.findByComponent(it.packageName, it.className, userSerial).map { s ->
                            ShortcutItemInfo(mainViewModel, s)
                        }
                    } catch (e: Exception) {
                        ErrorReporter.report(e)
                        emptyList()
                    }
                }
            }
            is ShortcutItemInfo -> emptyList()
            else -> emptyList()
        }
    }

    fun search(query: String, complete: SuggestOnComplete?): SearchResults? {
        return sesameManager.search(query, complete)
    }

    fun onNShortcutsChanged(packageUserList: ItemList<PackageUserKey>) {
        // Let's check on logcat what's happening here:
        Log.debug("onNShortcutsChanged: %s", packageUserList)

        // Changes are dropped until the launcher state is loaded. This includes the resync from
        // initShortcuts, which still marks itself synced.
        if (!mainViewModel.launcherState.isLoaded || packageUserList.isEmpty()) {
            return
        }

        launch {
            val output = withContext(LauncherUtils.dispatcher) {
                // ShortcutSyncer is built off the main thread; only its change queue returns to be
                // committed on main.
                ShortcutSyncer(mainViewModel, customLauncherApps, packageUserList).changeQueue
            }

            output.commit()
        }
    }

    fun startShortcut(packageName: String, id: String, rect: Rect?, bundle: Bundle?, user: UserHandle): Boolean {
        return customLauncherApps.startShortcut(packageName, id, rect, bundle, user)
    }

    fun addSesameShortcut(sesameShortcut: SesameShortcut) {
        pinSesameShortcut(sesameShortcut)
    }

    fun handleSesameIntent(intent: Intent) {
        sesameManager.handleIntent(intent)
    }

    fun runSesameShortcut(sesameShortcut: SesameShortcut) = sesameManager.runShortcut(sesameShortcut)

    fun pinSesameShortcut(sesameShortcut: SesameShortcut, componentKey: ComponentKey? = null,
                          primaryAction: ShortcutAction = sesameShortcut.actions.first()) {
        val existing = sesameManager.findShortcut(sesameShortcut)
        // If SesameManager already knows the shortcut, a pinned one gives an error. An unpinned
        // one is looked up in the database by data URI, package and last-updated time, and then
        // pinned.
        if (existing != null) {
            if (existing.isPinned()) {
                ErrorReporter.showError(mainViewModel.context, RuntimeException("Shortcut is already pinned"))
            } else {
                launch {
                    val itemToPin: ShortcutItemInfo? = withContext(LauncherUtils.dispatcher) {
                        val entity = mainViewModel.database.shortcutDao.find(existing.getDataUri()!!,
                            existing.getPackageName(), existing.getLastUpdated())

                        entity?.let { ShortcutItemInfo(mainViewModel, it) }
                    }

                    // No matching row means nothing is pinned and no message is shown.
                    itemToPin?.let { pinShortcut(it) }
                }
            }
            return
        }

        launch {
            val output = withContext(LauncherUtils.dispatcher) {
                val shortcutDao = mainViewModel.database.shortcutDao
                val output = ItemChangeQueue(mainViewModel)
                try {
                    val shortcutEntity = ShortcutEntityFactory.createFromSesameShortcut(
                        mainViewModel, LabelProvider(mainViewModel), sesameShortcut, componentKey, primaryAction
                    )

                    // A new Sesame shortcut is stored with its flag already set, so it is inserted
                    // as pinned.
                    ShortcutEntityFactory.setFlag(shortcutEntity, true)
                    shortcutDao.insert(shortcutEntity)
                    // The new id is read back by lastChangedTimestamp. If no row matches, the
                    // IllegalStateException is caught below, reported, and an empty queue is
                    // committed.
                    val newId = shortcutDao.findId(shortcutEntity.lastChangedTimestamp)
                            ?: throw IllegalStateException("id is null")
                    shortcutEntity.id = newId
                    output.addItem(ShortcutItemInfo(mainViewModel, shortcutEntity))
                } catch (e: Exception) {
                    ErrorReporter.report(e)
                }

                output
            }

            output.commit()
        }
    }

    fun onItemClick(itemInfo: ItemInfo) {
        // Branches are tried in order, so an item that matches several types takes the first one.
        // Unknown types throw SwitchCaseException.
        when (itemInfo) {
            is SesameShortcutItem -> pinSesameShortcut(itemInfo.sesameShortcut)
            is LauncherItem -> mainViewModel.homeState.postActionWithPayload(42, itemInfo)
            is ShortcutItemInfo -> pinShortcut(itemInfo)
            else -> throw SwitchCaseException(itemInfo.toString())
        }
    }

    private fun changeShortcutPinnedState(shortcutInfo: ShortcutItemInfo, setPinned: Boolean) {
        launch {
            // Type 0 shortcuts on API 25+ are pinned or unpinned through LauncherApps, and no
            // ItemChangeQueue is committed on this path. Other types change the database row.
            if (shortcutInfo.type == 0 && LauncherUtils2.sdkAtLeast25) {
                withContext(LauncherUtils.dispatcher) {
                    customLauncherApps.setShortcutPinned(shortcutInfo.packageUser, shortcutInfo.shortcutId, setPinned)
                }
            } else {
                val output = withContext(LauncherUtils.dispatcher) {
                    val output = ItemChangeQueue(mainViewModel)
                    val shortcutDao = mainViewModel.database.shortcutDao
                    try {
                        if (setPinned) {
                            // A missing row gives an empty queue, which is still committed.
                            val entity = shortcutDao.findById(shortcutInfo.infoId.index) ?: return@withContext output
                            ShortcutEntityFactory.setFlag(entity, setPinned)
                            shortcutDao.update(entity)
                            output.addItem(shortcutInfo)
                        } else {
                            val key = shortcutInfo.infoId

                            // Unpinning removes the launch statistics, the item's own feed (page 1)
                            // and the row, so the item leaves the home screen for good.
                            mainViewModel.database.apply {
                                // The stats range, page entries and row are deleted one after
                                // another. If a later step throws, the earlier deletes stay, and
                                // removeItem is never queued.
                                statsDao.removeRange(key.index, key.column)
                                pageDao.removeItems(listOf(key.toPacked()), 1)
                                shortcutDao.deleteById(key.index)
                            }

                            output.removeItem(key)
                        }
                    } catch (e: Exception) {
                        ErrorReporter.report(e)
                    }

                    output
                }

                output.commit()
            }
        }
    }

    fun pinShortcut(shortcutInfo: ShortcutItemInfo) {
        changeShortcutPinnedState(shortcutInfo, true)
    }

    fun unpinShortcut(shortcutInfo: ShortcutItemInfo) {
        changeShortcutPinnedState(shortcutInfo, false)
    }

    fun showShortcutErrorMessage(shortcutInfo: ShortcutItemInfo) {
        val context = mainViewModel.context

        // Disabled (8), hidden (0x20), or pre-25 shortcuts get a generic message. Only enabled
        // system shortcuts get the label lookup.
        if (shortcutInfo.flags and 8 == 8 || shortcutInfo.flags and 0x20 == 0x20 || !LauncherUtils2.sdkAtLeast25) {
            ErrorReporter.showToast(context, R.string.error_shortcut_not_available)
            return
        }

        // When this launcher is not the default home app, the toast names the app instead of
        // looking up a label.
        if (!LauncherUtils2.isDefaultHomeApp(context)) {
            Toast.makeText(context, context.getString(R.string.error_shortcut_not_default, context.getString(R.string.app_name_untranslated)),
                    Toast.LENGTH_LONG).show()
            return
        }

        val packageUser = shortcutInfo.packageUser
        val shortcutId = shortcutInfo.shortcutId

        launch {
            val text: CharSequence? = withContext(Dispatchers.Default) {
                // The label is fetched on the Default dispatcher. A missing shortcut or an empty
                // label shows the fallback string.
                customLauncherApps.getShortcut(packageUser.packageName, packageUser.userHandle, shortcutId)?.getLabel()
            }

            Toast.makeText(context, if (text.isNullOrEmpty()) context.getString(R.string.shortcut_not_available) else text,
                    Toast.LENGTH_SHORT).show()
        }
    }

    fun startShortcutConfig(activity: Activity, itemInfo: LauncherItem) {
        // Only on API 26+, for a ProfileActivityItem whose user is not the current one, is an
        // IntentSender from LauncherApps used. Both paths use 5402, so the result reaches
        // onActivityResult.
        if (LauncherUtils2.sdkAtLeast26 && itemInfo.packageUser.userHandle != mainViewModel.userManager.currentUser
                && itemInfo is ProfileActivityItem) {
            // Shortcut configuration of another profile goes through LauncherApps
            val intentSender = customLauncherApps.getShortcutConfigIntentSender(itemInfo.launcherInfo)
            try {
                activity.startIntentSenderForResult(intentSender, 5402, null, 0, 0, 0)
            } catch (e: IntentSender.SendIntentException) {
                ErrorReporter.showUnknownError(activity)
            }
            return
        }

        val intent = Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(itemInfo.componentKey.componentName)
        try {
            activity.startActivityForResult(intent, 5402)
        } catch (e: ActivityNotFoundException) {
            ErrorReporter.showUnknownError(activity)
        } catch (e: SecurityException) {
            ErrorReporter.report(e)
        }
    }

    fun createAndPinLegacyShortcut(data: Intent) {
        launch {
            val output = withContext(LauncherUtils.dispatcher) {
                val output = ItemChangeQueue(mainViewModel)

                // Secondary Intent delivered with the shortcut:
                val shortcutIntent: Intent? = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)

                // Intents that LauncherUtils.isLauncherIntent accepts are skipped, and the empty
                // queue is committed.
                if (LauncherUtils.isLauncherIntent(shortcutIntent)) {
                    return@withContext output
                }

                val shortcutDao = mainViewModel.database.shortcutDao
                try {
                    // The entity is built from the whole result intent, not only the extra read
                    // above.
                    val shortcutEntity = ShortcutEntityFactory.createFromIntent(mainViewModel, LabelProvider(mainViewModel), data)
                    ShortcutEntityFactory.setFlag(shortcutEntity, true)
                    shortcutDao.insert(shortcutEntity)
                    // As in pinSesameShortcut, no row matching the timestamp means the error is
                    // reported and nothing is added.
                    val newId = shortcutDao.findId(shortcutEntity.lastChangedTimestamp)
                            ?: throw IllegalStateException("id is null")
                    shortcutEntity.id = newId
                    output.addItem(ShortcutItemInfo(mainViewModel, shortcutEntity))
                } catch (e: Exception) {
                    ErrorReporter.report(e)
                }

                output
            }

            output.commit()
        }
    }

    fun createFolder() {
        launch {
            val output = withContext(LauncherUtils.dispatcher) {
                val output = ItemChangeQueue(mainViewModel)
                val shortcutDao = mainViewModel.database.shortcutDao
                var newItem: ShortcutItemInfo? = null
                try {
                    val shortcutEntity = ShortcutEntityFactory.createDefaultCategory(mainViewModel, LabelProvider(mainViewModel))

                    shortcutDao.insert(shortcutEntity)
                    // If no id is found, the NullPointerException is caught below, so newItem
                    // stays null.
                    val newId = shortcutDao.findId(shortcutEntity.lastChangedTimestamp)!!
                    shortcutEntity.id = newId
                    // newItem is assigned last, so a failure at any earlier step leaves it null
                    // and the queue empty.
                    newItem = ShortcutItemInfo(mainViewModel, shortcutEntity)
                } catch (e: Exception) {
                    ErrorReporter.report(e)
                }

                newItem?.let { output.addItem(it) }
                output to newItem
            }

            // The queue is committed before the folder is added to pinnedFeedData.
            output.first.commit()

            // Only a folder that was really created is added to the favourites on the home screen.
            output.second?.let {
                mainViewModel.feedManager.pinnedFeedData.add(it)
            }
        }
    }

    fun resetInitialization() {
        // Both flags are cleared, so on API 25+ the following initShortcuts runs the full
        // loadAllNSCs, which replaces every category 0 row.
        prefs.edit().putBoolean("dralalio.launcher.key.N_SHORTCUTS_INITIALIZED", false)
                .putBoolean("dralalio.launcher.key.BP_APP_SHORTCUTS_INITIALIZED", false).apply()
        // Must be cleared before initShortcuts, or it would return at once.
        shortcutsSynced = false
        initShortcuts()
    }

    fun handlePreference(enabled: Boolean, preference: android.widget.CompoundButton): Boolean {
        return sesameManager.handlePreference(enabled, preference)
    }

    fun getSesameShortcuts(): List<SesameShortcut> {
        return sesameManager.getSesameShortcuts()
    }

    fun getAllItems(): List<ItemInfo> {
        // Shortcuts from other apps:
        val normalShortcuts = customLauncherApps.getAppItems(null)
        return if (sesameManager.isAvailable()) {
            // Sesame Shortcuts:
            val sesameShortcuts: MutableList<ItemInfo> = sesameManager.getShortcuts().mapIndexedTo(
                ArrayList()) { i, shortcut ->
                SesameShortcutItem(mainViewModel, shortcut, i)
            }

            // Own Shortcuts for Current User:
            val ownShortcuts: List<ShortcutItemInfo> = try {
                // With Sesame available, only the current user's own rows are listed.
                val user = mainViewModel.userManager.currentSerial

                mainViewModel.database.shortcutDao.findByUser(user).map { ShortcutItemInfo(mainViewModel, it) }
            } catch (e: Exception) {
                ErrorReporter.report(e)
                emptyList<ShortcutItemInfo>()
            }

            sesameShortcuts.addAll(ownShortcuts)

            normalShortcuts + sesameShortcuts
        } else {
            // Without Sesame, own rows of all users are listed, but only with host permission.
            val ownShortcuts: List<ShortcutItemInfo> = if (customLauncherApps.hasHostPermission()) {
                try {
                    // Own Shortcuts of all users:
                    mainViewModel.database.shortcutDao.getAll().map { ShortcutItemInfo(mainViewModel, it) }
                } catch (e: Exception) {
                    ErrorReporter.report(e)
                    emptyList<ShortcutItemInfo>()
                }
            } else {
                emptyList<ShortcutItemInfo>()
            }

            normalShortcuts + ownShortcuts
        }
    }
}
