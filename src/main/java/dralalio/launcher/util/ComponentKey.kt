/*
 * Identifies a launchable activity by component name plus an optional user handle, with equality
 * and hashing over both. The secondary constructors build it from a LauncherActivityInfo, a saved
 * item, raw names, or an AppKey plus a class name. toPackageUser drops the class name to reach the
 * app-level AppKey.
 */
package dralalio.launcher.util

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import android.os.UserHandle
import dralalio.launcher.core.MainViewModel
import unnamed.SavedItemInfo

class ComponentKey(val componentName: ComponentName, val userHandle: UserHandle?) {

    constructor(launcherActivityInfo: LauncherActivityInfo) :
            this(launcherActivityInfo.componentName, launcherActivityInfo.user)

    val packageName: String
        get() = componentName.packageName

    val className: String
        get() = componentName.className

    /**
     * Keeps the same user handle, so every activity of one app and user maps to equal AppKeys.
     */
    fun toPackageUser(): AppKey {
        return AppKey(packageName, userHandle)
    }

    /**
     * The saved item's user value becomes a handle through the view model's userManager.
     */
    constructor(mainViewModel: MainViewModel, appEntity: SavedItemInfo)
            : this(appEntity.packageName, appEntity.className, mainViewModel.userManager.getUserHandle(appEntity.user))

    constructor(packageName: String, className: String, userHandle: UserHandle?)
            : this(ComponentName(packageName, className), userHandle)

    /**
     * Reverses toPackageUser: the package name and handle come from the AppKey, and only the class
     * name is new.
     */
    constructor(packageUser: AppKey, className: String)
            : this(ComponentName(packageUser.packageName, className), packageUser.userHandle)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ComponentKey) return false
        if (componentName != other.componentName) return false
        if (userHandle != other.userHandle) return false
        return true
    }

    override fun hashCode(): Int {
        var result = componentName.hashCode()
        result = 31 * result + (userHandle?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ComponentKey(componentName=$componentName, userHandle=$userHandle)"
    }

}
