/*
 * Holds an app identity as a package name plus an optional user handle, for use as a lookup key.
 * Equality and hashing both combine the two fields, so two keys match only when both agree.
 * Because updateFrom overwrites both fields in place, one instance can be refilled from successive
 * notifications.
 */
package dralalio.launcher.util

import android.os.UserHandle
import android.service.notification.StatusBarNotification
import dralalio.launcher.core.MainViewModel
import unnamed.AppEntity

class AppKey {

    /**
     * Setters are private, so only the constructors and updateFrom can change these fields.
     */
    var packageName: String
        private set
    var userHandle: UserHandle?
        private set

    /**
     * Starts with a blank package name and no user; updateFrom can fill it in later.
     */
    constructor() {
        packageName = ""
        userHandle = null
    }

    constructor(packageName: String, userHandle: UserHandle?) {
        this.packageName = packageName
        this.userHandle = userHandle
    }

    constructor(statusbarNotification: StatusBarNotification) {
        this.packageName = statusbarNotification.packageName
        this.userHandle = statusbarNotification.user
    }

    /**
     * Because equals and hashCode read these fields, a key changed while stored in a hash-based
     * collection is no longer found under its old hash.
     */
    fun updateFrom(statusbarNotification: StatusBarNotification) {
        this.packageName = statusbarNotification.packageName
        this.userHandle = statusbarNotification.user
    }

    /**
     * The numeric user id is first turned into a handle through the view model's userManager, then
     * passed to the primary constructor.
     */
    constructor(mainViewModel: MainViewModel, packageName: String, userId: Long)
            : this(packageName, mainViewModel.userManager.getUserHandle(userId))

    constructor(mainViewModel: MainViewModel, appEntity: AppEntity)
            : this(appEntity.packageName, mainViewModel.userManager.getUserHandle(appEntity.userId))

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppKey) return false
        if (packageName != other.packageName) return false
        if (userHandle != other.userHandle) return false
        return true
    }

    override fun hashCode(): Int {
        var result = packageName.hashCode()
        // A null handle contributes 0, which keeps the hash consistent with equals.
        result = 31 * result + (userHandle?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "PackageUser(packageName='$packageName', userHandle=$userHandle)"
    }

}
