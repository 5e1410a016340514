/*
 * Wraps a PackageManager ActivityInfo as a LauncherItem keyed by package, activity name and the
 * current user, with its label loaded through the PackageManager.
 */
package unnamed

import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.ComponentKey

class ActivityItem(
        mainViewModel: MainViewModel, private val activityInfo: ActivityInfo, private val packageManager: PackageManager, uid: Int
) : LauncherItem(mainViewModel, ComponentKey(
    activityInfo.packageName, activityInfo.name, mainViewModel.userManager.currentUser), activityInfo.loadLabel(packageManager), uid
) {
    /**
     * Loaded again from the ActivityInfo on every call; nothing is cached here.
     */
    override fun loadIcon(): Drawable {
        return activityInfo.loadIcon(packageManager)
    }
}
