package unnamed

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.LauncherAppsCallback
import dralalio.launcher.util.PackageUserKey

/**
 * Brings every stored and every installed package of every profile in line with the system, for
 * package changes that arrived before the database was loaded.
 */
object PackageReloader {
    fun reload(mainViewModel: MainViewModel, callback: LauncherAppsCallback) {
        val userManager = mainViewModel.userManager
        // LinkedHashSet drops a package found both installed and stored, keeping first-seen order.
        val keys = LinkedHashSet<PackageUserKey>()
        for (user in userManager.userProfiles) {
            val serial = userManager.getSerialNumber(user)
            callback.getActivityList(null, user).mapTo(keys) { PackageUserKey(it.componentName.packageName, serial) }
        }
        // Stored apps whose package is gone are found through their own package.
        for (item in mainViewModel.saveStore.getAppItems()) {
            // Items without a component or user handle cannot be keyed and are skipped.
            val component = item?.component ?: continue
            val user = component.userHandle ?: continue
            keys.add(PackageUserKey(component.packageName, userManager.getSerialNumber(user)))
        }
        // The task gets a list copy, not the set itself.
        callback.runPackageTask(ArrayList(keys), 1)
    }
}
