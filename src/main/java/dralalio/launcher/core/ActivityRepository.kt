/*
 * Lists launcher activities across every user profile and passes lookups and launches through to
 * the LauncherAppsCallback. getActivities collects a list for each profile through
 * getActivityList, which gives an empty result for a null user. findActivityInfo narrows the
 * search by package first and then matches the exact component. Starting activities, opening app
 * details and reloading shortcuts all go straight to the callback or to PackageReloader.
 */
package dralalio.launcher.core

import android.content.pm.LauncherActivityInfo
import android.graphics.Rect
import android.os.Bundle
import android.os.UserHandle
import dralalio.launcher.savesystem.LauncherAppsCallback
import dralalio.launcher.util.ComponentKey
import unnamed.CollectionUtils
import unnamed.PackageReloader

class ActivityRepository(
        private val mainViewModel: MainViewModel,
        private val customLauncherApps: LauncherAppsCallback
) {
    fun getActivities(packageName: String? = null): List<LauncherActivityInfo> {
        val users = mainViewModel.userManager.userProfiles
        // With a single profile its list is returned as is, without copying it into a new list.
        return if (users.size == 1) {
            getActivityList(packageName, users.single())
        } else {
            val activities = ArrayList<LauncherActivityInfo>()
            for (user in users)
                activities += getActivityList(packageName, user)
            activities
        }
    }

    fun getActivityList(packageName: String?, user: UserHandle?) =
            if (null != user)
                customLauncherApps.getActivityList(packageName, user)
            else
                CollectionUtils.empty()

    /**
     * Searches only the key's package under the key's user and returns null when no activity has
     * the exact component name.
     */
    fun findActivityInfo(componentKey: ComponentKey): LauncherActivityInfo? {
        val wantedComponent = componentKey.componentName
        val activities = getActivityList(wantedComponent.packageName, componentKey.userHandle)
        return activities.find { it.componentName == wantedComponent }
    }

    fun reloadShortcuts() {
        PackageReloader.reload(mainViewModel, customLauncherApps)
    }

    fun startActivity(componentKey: ComponentKey, sourceBounds: Rect?, opts: Bundle?) =
            customLauncherApps.startMainActivity(componentKey, sourceBounds, opts)

    fun getAllActivities() = getActivities()

    fun startAppDetails(componentKey: ComponentKey, sourceBounds: Rect?, opts: Bundle?) =
            customLauncherApps.startAppDetailsActivity(componentKey, sourceBounds, opts)

}
