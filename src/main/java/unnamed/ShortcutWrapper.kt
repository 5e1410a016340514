/*
 * Adapts a system ShortcutInfo to AppDetails, each method reading one of its properties.
 * LauncherApps from the view model's context supplies the icon, and PackageManager supplies the
 * suspended state of the owning package. Nothing is cached, so each call reads the ShortcutInfo
 * afresh.
 */
package unnamed

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.drawable.Drawable
import dralalio.launcher.core.MainViewModel

/**
 * A system shortcut as [AppDetails]. As for the stored rows, the package name slot holds the
 * shortcut id, the data uri the package and getLastUpdated the profile serial.
 */
class ShortcutWrapper(private val mainViewModel: MainViewModel, val shortcutInfo: ShortcutInfo) : AppDetails {
    /**
     * Counts as installed only when declared in the manifest, so a purely dynamic or pinned
     * shortcut reports false here.
     */
    override fun isInstalled() = shortcutInfo.isDeclaredInManifest
    override fun getIcon(iconSize: Int): Drawable? =
        mainViewModel.context.getSystemService(LauncherApps::class.java).getShortcutIconDrawable(shortcutInfo, iconSize)
    override fun getSummary(): CharSequence? = shortcutInfo.longLabel
    override fun getLabel(): CharSequence = shortcutInfo.shortLabel ?: ""
    override fun getDescription(): CharSequence? = shortcutInfo.shortLabel
    /** Only cached, neither published nor pinned. */
    override fun isHidden() = !shortcutInfo.isDynamic && !shortcutInfo.isDeclaredInManifest && !shortcutInfo.isPinned
    /**
     * Tests the FLAG_SUSPENDED bit of the owning package's ApplicationInfo; getApplicationInfo
     * throws NameNotFoundException when that package is not installed.
     */
    override fun isSuspended() =
        mainViewModel.context.packageManager.getApplicationInfo(shortcutInfo.`package`, 0).flags and ApplicationInfo.FLAG_SUSPENDED != 0
    override fun getIntents(): Array<Intent> = shortcutInfo.intents ?: emptyArray()
    override fun isPinned() = shortcutInfo.isPinned
    override fun isEnabled() = shortcutInfo.isEnabled
    override fun getLastUpdated() = mainViewModel.userManager.getSerialNumber(shortcutInfo.userHandle)
    override fun getInstallTime() = shortcutInfo.lastChangedTimestamp
    override fun getRank() = shortcutInfo.rank
    override fun getDataUri(): String = shortcutInfo.`package`
    override fun getPackageName(): String = shortcutInfo.id
    /**
     * With no target activity, the component is the owning package with an empty class name.
     */
    override fun getComponent(): ComponentName = shortcutInfo.activity ?: ComponentName(shortcutInfo.`package`, "")
    override fun getCategories(): Set<String> = shortcutInfo.categories ?: emptySet()
}
