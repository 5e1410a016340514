/*
 * A LauncherItem built from a LauncherActivityInfo, which supplies the component key and label;
 * its icon is fetched at the icon manager's density.
 */
package unnamed

import android.content.pm.LauncherActivityInfo
import android.graphics.drawable.Drawable
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.ComponentKey

class ProfileActivityItem(
        mainViewModel: MainViewModel, val launcherInfo: LauncherActivityInfo, uid: Int
) : LauncherItem(mainViewModel, ComponentKey(launcherInfo), launcherInfo.label, uid) {
    override fun loadIcon(): Drawable {
        return launcherInfo.getIcon(mainViewModel.iconManager.iconDensity)
    }
}
