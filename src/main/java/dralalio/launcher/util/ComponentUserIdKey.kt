/*
 * Keys an activity by component name and a numeric user id rather than a UserHandle. When built
 * from a LauncherActivityInfo, the id is the InstallInfo's getSerialNumber for the activity's
 * user.
 */
package dralalio.launcher.util

import android.content.ComponentName
import android.content.pm.LauncherActivityInfo
import unnamed.InstallInfo

class ComponentUserIdKey(private val componentName: ComponentName, private val userId: Long) {

    constructor(packageName: String, className: String, userId: Long) :
            this(ComponentName(packageName, className), userId)

    constructor(userManager: InstallInfo, launcherActivityInfo: LauncherActivityInfo) :
            this(launcherActivityInfo.componentName, userManager.getSerialNumber(launcherActivityInfo.user))

    val packageName: String
        get() = componentName.packageName

    /**
     * Drops the class name, so all activities of one package and user give equal PackageUserKeys.
     */
    fun toPackageUserId(): PackageUserKey {
        return PackageUserKey(packageName, userId)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ComponentUserIdKey) return false

        if (componentName != other.componentName) return false
        if (userId != other.userId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = componentName.hashCode()
        // Mixes the id's hash with the component's in the same 31-multiplier pattern used by the
        // other keys.
        result = 31 * result + userId.hashCode()
        return result
    }

    override fun toString(): String {
        return "ComponentKey(componentName=$componentName, userHandle=$userId)"
    }

}
