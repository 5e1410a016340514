package unnamed

import android.content.Context
import android.content.pm.LauncherApps
import android.os.Process
import android.os.UserHandle
import android.os.UserManager
import dralalio.launcher.util.PackageUserKey

/**
 * The device's user and work profiles. The database stores a user as its serial number; this maps
 * each serial to its UserHandle and back.
 */
class InstallInfo private constructor(private val context: Context) {

    private val systemUserManager = context.getSystemService(Context.USER_SERVICE) as UserManager
    private val launcherApps = context.getSystemService(Context.LAUNCHER_APPS_SERVICE) as LauncherApps
    private var usersBySerial: Map<Long, UserHandle> = emptyMap()

    init {
        reload()
    }

    /**
     * Reads the profiles again, after a work profile was added or removed.
     */
    fun reload() {
        // Built whole and then assigned, so a reader sees either the old map or the new one.
        usersBySerial = systemUserManager.userProfiles.associateBy { systemUserManager.getSerialNumberForUser(it) }
    }

    val userProfiles: List<UserHandle>
        get() = usersBySerial.values.toList()

    /**
     * Asks the system every time, so it also works for a handle not in the cached map.
     */
    fun getSerialNumber(user: UserHandle): Long = systemUserManager.getSerialNumberForUser(user)

    /**
     * Null when no profile has this serial, for example a removed work profile.
     */
    fun getUserHandle(serial: Long): UserHandle? = usersBySerial[serial] ?: systemUserManager.getUserForSerialNumber(serial)

    val currentUser: UserHandle
        get() = Process.myUserHandle()

    val currentSerial: Long
        get() = getSerialNumber(currentUser)

    /**
     * Compares with the calling process's user, not with a stored profile.
     */
    fun isCurrentUser(user: UserHandle): Boolean = user == currentUser

    /**
     * Adds the work badge's wording to the label for a profile other than the current one.
     */
    fun badgeLabel(label: CharSequence, user: UserHandle): CharSequence =
        context.packageManager.getUserBadgedLabel(label, user)

    fun isInstalled(packageUser: PackageUserKey): Boolean {
        // A serial with no profile, such as a removed work profile, counts as not installed.
        val user = getUserHandle(packageUser.userId) ?: return false
        // A disabled package of a present profile also counts as not installed.
        return launcherApps.isPackageEnabled(packageUser.packageName, user)
    }

    companion object {
        @JvmStatic
        fun create(context: Context): InstallInfo = InstallInfo(context)
    }
}
