/*
 * Connects the system LauncherApps service to the launcher's view model by registering itself as a
 * package and shortcut callback at construction and unregistering in onDestroy. Package events
 * become lists of PackageUserKey (package name plus user serial) that runPackageTask hands to
 * PackageLoadTask for type 1 or IdLoadingTask for type 2, but only once the launcher state is
 * loaded. Before that it only sets waitingForLoad, so the next onPackagesAvailable runs a full
 * PackageReloader reload instead. Shortcut-change events are batched for one second before
 * reaching the shortcut manager. The other methods wrap LauncherApps queries and launches, turning
 * service exceptions into empty lists, null, false or a user-facing message.
 */
package dralalio.launcher.savesystem

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherApps
import android.content.pm.LauncherApps.ShortcutQuery
import android.content.pm.ShortcutInfo
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Process
import android.os.UserHandle
import android.widget.Toast

import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.AppKey
import dralalio.launcher.util.ComponentKey
import dralalio.launcher.util.ItemList
import dralalio.launcher.util.LauncherUtils2
import dralalio.launcher.util.PackageUserKey
import dralalio.launcher.util.SwitchCaseException

import java.util.Arrays

import unnamed.AppDetails
import unnamed.ErrorReporter
import unnamed.IdLoadingTask
import unnamed.ItemInfo
import unnamed.Log
import unnamed.ProfileActivityItem
import unnamed.ActivityItem
import unnamed.PackageLoadTask
import unnamed.PackageReloader
import unnamed.ShortcutWrapper

class LauncherAppsCallback(mainViewModel: MainViewModel) :
    LauncherApps.Callback(), MainViewModel.Disposable {

    val viewModel: MainViewModel = mainViewModel
    /**
     * Matches dynamic, pinned and manifest shortcuts together for the general queries;
     * getPinnedShortcuts uses the pinned flag alone, and getAllShortcuts adds key-fields-only.
     */
    private val queryFlags =
        ShortcutQuery.FLAG_MATCH_DYNAMIC or ShortcutQuery.FLAG_MATCH_PINNED or ShortcutQuery.FLAG_MATCH_MANIFEST
    private val context: Context = mainViewModel.context
    /**
     * The string is the value of Context.LAUNCHER_APPS_SERVICE.
     */
    private val launcherApps = this.context.getSystemService("launcherapps") as LauncherApps

    /**
     * Set by runPackageTask when an event arrives before loading has finished, and cleared by the
     * next onPackagesAvailable.
     */
    var waitingForLoad = false

    // Packages whose shortcuts changed, collected until the delayed update runs
    private var pendingUpdates: ItemList<PackageUserKey>? = null

    /**
     * Joining the view model's disposables lets onDestroy unregister the callback; events can
     * arrive as soon as registerCallback returns.
     */
    init {
        this.viewModel.addDisposable(this)
        this.launcherApps.registerCallback(this)
    }

    /**
     * Package, activity and ids are set only when a package name is given, so a null package
     * queries every package of that user and ignores activity and ids.
     */
    private fun queryShortcuts(flags: Int, packageName: String?, handle: UserHandle, activity: ComponentName? = null, shortcutIds: List<String>? = null): List<AppDetails> {
        val query = ShortcutQuery()
        query.setQueryFlags(flags)
        if (packageName != null) {
            query.setPackage(packageName)
            query.setActivity(activity)
            query.setShortcutIds(shortcutIds)
        }

        // SecurityException and IllegalStateException from the service are swallowed, so callers
        // get an empty list rather than an error.
        val queryResults = try {
            launcherApps.getShortcuts(query, handle)
        } catch (e: SecurityException) {
            null
        } catch (e: IllegalStateException) {
            null
        }

        return if (queryResults == null) emptyList()
        else ArrayList<AppDetails>(queryResults.size).apply { addAll(queryResults.map { ShortcutWrapper(viewModel, it) }) } as List<AppDetails>
    }

    private fun dispatchUpdate(packageUserKey: PackageUserKey, type: Int) {
        runPackageTask(listOf(packageUserKey), type)
    }

    private fun dispatchPackages(packages: Array<String>, user: UserHandle, type: Int) {
        val serial = viewModel.userManager.getSerialNumber(user)
        // The user is turned into a serial once and shared by every key, so packages ["a", "b"]
        // for one user give two keys with the same serial.
        runPackageTask(ItemList<PackageUserKey>(packages.size).apply { addAll(packages.map { packageName -> PackageUserKey(packageName, serial) }) }, type)
    }

    fun getShortcutConfigIntentSender(launcherActivityInfo: LauncherActivityInfo): IntentSender? {
        return try {
            launcherApps.getShortcutConfigActivityIntent(launcherActivityInfo)
        } catch (ignored: SecurityException) {
            null
        }
    }

    /**
     * Any exception is logged and yields null, so callers must handle a missing icon.
     */
    fun loadShortcutIcon(shortcutInfo: ShortcutInfo, density: Int): Drawable? {
        return try {
            launcherApps.getShortcutIconDrawable(shortcutInfo, density)
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    fun getShortcuts(userHandle: UserHandle): List<AppDetails> {
        return queryShortcuts(queryFlags, null, userHandle)
    }

    fun getAppItems(appKey: AppKey?): List<ItemInfo> {
        var appItems: MutableList<ItemInfo>
        val pm = this.context.packageManager
        // On API 26 and up, shortcut config activities are listed per profile: every profile when
        // appKey is null, only the key's user otherwise, or none if that user handle is null.
        if (LauncherUtils2.sdkAtLeast26) {
            val currentUser = viewModel.userManager.currentUser
            appItems = ArrayList<ItemInfo>()
            val packageName = appKey?.packageName
            val profiles = if (appKey == null) viewModel.userManager.userProfiles
            else appKey.userHandle?.let { listOf(it) } ?: emptyList()
            for (profile in profiles) {
                val userAppsOnly = (currentUser == profile)
                for (activityInfo in launcherApps.getShortcutConfigActivityList(packageName, profile)) {
                    // The current user's activities are always kept; other profiles keep only apps
                    // targeting SDK 26 or higher.
                    if (userAppsOnly || activityInfo.applicationInfo.targetSdkVersion >= 26) {
                        // The index is appItems.size, so numbering runs on across profiles, e.g.
                        // three items from the first profile make the next profile start at 3.
                        appItems.add(ProfileActivityItem(viewModel, activityInfo, appItems.size))
                    }
                }
            }
        } else {
            // Below API 26 only the current user is supported, so a key for any other user yields
            // an empty list.
            if (appKey != null &&
                (appKey.userHandle != viewModel.userManager.currentUser)) {
                return emptyList()
            }
            appItems = ArrayList()
            for ((index, resolveInfo) in pm.queryIntentActivities(Intent("android.intent.action.CREATE_SHORTCUT"), 0)
                .withIndex()) {
                if (appKey == null || (appKey.packageName == resolveInfo.activityInfo.packageName)) {
                    // The index is the position in the full resolve list, so a package filter can
                    // leave gaps, e.g. matches at 0 and 3.
                    appItems.add(ActivityItem(viewModel, resolveInfo.activityInfo, pm, index))
                }
            }
        }
        return appItems
    }

    fun getActivityList(packageName: String?, userHandle: UserHandle): List<LauncherActivityInfo> {
        return launcherApps.getActivityList(packageName, userHandle)
    }

    /**
     * Returns null for a null user or when no shortcut has that id, otherwise the first match.
     */
    fun getShortcut(packageName: String, userHandle: UserHandle?, shortcutId: String): AppDetails? {
        return if (userHandle != null) {
            queryShortcuts(queryFlags, packageName, userHandle, shortcutIds = listOf(shortcutId)).firstOrNull()
        } else {
            null
        }
    }

    /**
     * Unregister failures are reported rather than thrown so disposal carries on.
     */
    override fun onDestroy() {
        try {
            launcherApps.unregisterCallback(this)
        } catch (e: Exception) {
            ErrorReporter.report(e)
        }
    }

    /**
     * pinShortcuts replaces the package's whole pinned set, so the currently pinned list is
     * fetched, changed and sent back in full; a null user handle makes this a no-op.
     */
    fun setShortcutPinned(packageUser: AppKey, shortcutId: String, pinned: Boolean) {
        val packageName = packageUser.packageName
        val userHandle = packageUser.userHandle ?: return
        val pinnedIds = getPinnedShortcuts(packageName, userHandle).map { it.getPackageName() }.toMutableList()
        // add appends without checking for duplicates, and remove drops only the first equal
        // entry.
        if (pinned) {
            pinnedIds.add(shortcutId)
        } else {
            pinnedIds.remove(shortcutId)
        }
        try {
            launcherApps.pinShortcuts(packageName, pinnedIds, userHandle)
        } catch (e: SecurityException) {
            Log.warn(e)
        } catch (e2: IllegalStateException) {
            Log.warn(e2)
        }
    }

    fun startAppDetailsActivity(componentKey: ComponentKey, sourceBounds: Rect?, opts: Bundle?) {
        try {
            launcherApps.startAppDetailsActivity(componentKey.componentName, componentKey.userHandle, sourceBounds, opts)
        } catch (e: SecurityException) {
            // The duration 0 is Toast.LENGTH_SHORT.
            Toast.makeText(this.context, R.string.activity_not_found, 0).show()
        } catch (e2: ActivityNotFoundException) {
            Toast.makeText(this.context, R.string.activity_not_found, 0).show()
        }
    }

    // android.content.pm.LauncherApps.Callback
    override fun onPackageAdded(packageName: String, user: UserHandle) {
        Log.debug("onPackageAdded: $packageName user: $user isDefaultUser: ${user == Process.myUserHandle()}")
        // Added and changed packages go through type 1, removed ones through type 2.
        dispatchUpdate(PackageUserKey(packageName, viewModel.userManager.getSerialNumber(user)), 1)
    }

    override fun onPackageChanged(packageName: String, user: UserHandle) {
        Log.debug("onPackageChanged: $packageName")
        dispatchUpdate(PackageUserKey(packageName, viewModel.userManager.getSerialNumber(user)), 1)
    }

    override fun onPackageRemoved(packageName: String, user: UserHandle) {
        Log.debug("onPackageRemoved: $packageName")
        dispatchUpdate(PackageUserKey(packageName, viewModel.userManager.getSerialNumber(user)), 2)
    }

    override fun onPackagesAvailable(packageNames: Array<String>, user: UserHandle, replacing: Boolean) {
        Log.debug("onPackagesAvailable: ${Arrays.toString(packageNames)}")
        // A deferred event is replaced by one full reload, and these package names are not
        // dispatched separately.
        if (waitingForLoad) {
            waitingForLoad = false
            PackageReloader.reload(viewModel, this)
            return
        }
        dispatchPackages(packageNames, user, 1)
    }

    /**
     * Suspension and unavailability are only logged; unsuspension re-dispatches the packages as
     * type 1.
     */
    override fun onPackagesSuspended(packageNames: Array<String>, user: UserHandle) {
        super.onPackagesSuspended(packageNames, user)
        Log.debug("onPackagesSuspended: ${Arrays.toString(packageNames)}")
    }

    override fun onPackagesUnavailable(packageNames: Array<String>, user: UserHandle, replacing: Boolean) {
        Log.debug("onPackagesUnavailable: ${Arrays.toString(packageNames)}")
    }

    override fun onPackagesUnsuspended(packageNames: Array<String>, user: UserHandle) {
        super.onPackagesUnsuspended(packageNames, user)
        Log.debug("onPackagesUnsuspended ${Arrays.toString(packageNames)}")
        dispatchPackages(packageNames, user, 1)
    }

    override fun onShortcutsChanged(packageName: String, shortcuts: List<ShortcutInfo>, user: UserHandle) {
        super.onShortcutsChanged(packageName, shortcuts, user)
        // Batching: only the add that makes the list size 1 schedules a flush 1000 ms later, and
        // later events join that list. E.g. A at 0 ms schedules, B at 300 ms joins, both are sent
        // at 1000 ms, and the list is reset so the next event starts a new batch.
        if (LauncherUtils2.sdkAtLeast25) {
            val list = pendingUpdates ?: ItemList()
            pendingUpdates = list
            if (list.add(PackageUserKey(packageName, viewModel.userManager.getSerialNumber(user))) && list.size == 1) {
                // The no-argument Handler uses the calling thread's looper, so the flush runs on
                // the thread that received the event.
                Handler().postDelayed({
                    pendingUpdates?.let { viewModel.shortcutManager.onNShortcutsChanged(it) }
                    pendingUpdates = null
                }, 1000)
            }
        }
    }

    /**
     * Returns true once the launch call returns; the three listed exceptions show the
     * not-available message and return false.
     */
    fun startShortcut(packageName: String, id: String, sourceBounds: Rect?, startActivityOptions: Bundle?, user: UserHandle): Boolean
            = try {
        launcherApps.startShortcut(packageName, id, sourceBounds, startActivityOptions, user)
        true
    } catch (e: SecurityException) {
        ErrorReporter.showActivityNotAvailable(this.context)
        false
    } catch (e2: IllegalStateException) {
        ErrorReporter.showActivityNotAvailable(this.context)
        false
    } catch (e3: ActivityNotFoundException) {
        ErrorReporter.showActivityNotAvailable(this.context)
        false
    }

    /**
     * Pinned shortcuts only, across all packages of the user when packageName is null.
     */
    fun getPinnedShortcuts(packageName: String?, user: UserHandle) = queryShortcuts(ShortcutQuery.FLAG_MATCH_PINNED, packageName, user)

    fun hasHostPermission(): Boolean {
        // Below API 25 this always reports true; otherwise service failures are reported and give
        // false.
        return if (!LauncherUtils2.sdkAtLeast25) {
            true
        } else try {
            this.launcherApps.hasShortcutHostPermission()
        } catch (e: SecurityException) {
            ErrorReporter.report(e, "Failed to make shortcut manager call")
            false
        } catch (e2: IllegalStateException) {
            ErrorReporter.report(e2, "Failed to make shortcut manager call")
            false
        }

    }

    fun getAllShortcuts(): List<AppDetails> {
        val profiles = viewModel.userManager.userProfiles
        // With one profile its result is returned directly; otherwise results are concatenated in
        // profile order, and zero profiles give an empty list.
        return if (profiles.size == 1) {
            queryShortcuts(queryFlags or ShortcutQuery.FLAG_GET_KEY_FIELDS_ONLY, null, profiles.first())
        } else {
            val infos = ArrayList<AppDetails>()
            for (userHandle in profiles) {
                infos.addAll(queryShortcuts(queryFlags or ShortcutQuery.FLAG_GET_KEY_FIELDS_ONLY, null, userHandle))
            }
            infos
        }
    }

    fun getShortcutsForPackage(packageName: String, userHandle: UserHandle) = queryShortcuts(queryFlags, packageName, userHandle)

    /**
     * No exceptions are caught here, so launch failures reach the caller.
     */
    fun startMainActivity(componentKey: ComponentKey, sourceBounds: Rect?, opts: Bundle?) {
        launcherApps.startMainActivity(componentKey.componentName, componentKey.userHandle, sourceBounds, opts)
    }

    fun runPackageTask(packageUserList: List<PackageUserKey>, type: Int) {
        // When not loaded, the list is dropped and only the flag is set, and an unknown type
        // throws SwitchCaseException only after loading.
        if (viewModel.launcherState.isLoaded) {
            when (type) {
                1 -> PackageLoadTask().execute(PackageLoadTask.PackageLoadParams(viewModel, packageUserList, this))
                2 -> IdLoadingTask().execute(IdLoadingTask.LoadParams(viewModel, packageUserList))
                else -> throw SwitchCaseException(type)
            }
        } else {
            waitingForLoad = true
        }
    }
}
