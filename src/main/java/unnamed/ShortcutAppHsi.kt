/*
 * Represents one installed app component as a launcher item built from an AppEntity.
 * updateFromEntity copies the entity's flags, install time, category and display data, and it can
 * be called again later with an entity for the same component. open starts the app through a
 * lazily built launcher intent for the current user, or through launcherApps for another profile.
 * It shows an error instead of throwing. uninstall tries two system intents in turn.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.savesystem.sql.PageKey
import dralalio.launcher.util.AppKey
import dralalio.launcher.util.ComponentKey
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.LauncherUtils2
import dralalio.launcher.scrollbar.ScrollSection

class ShortcutAppHsi(mainViewModel: MainViewModel, appEntity: AppEntity) : ItemInfo(mainViewModel, AppKey(mainViewModel, appEntity), PageKey(appEntity.id, 0)) {

    val component = ComponentKey(packageUser, appEntity.className) // set key to component key

    private var systemApp = false // set from the entity flags
    private var flags: Int = 0 // flags from the app entity

    var installTime: Long = 0
        private set

    /** The app's store category (10 = music). */
    private var category = 0L

    fun appCategory(): Long = category

    /**
     * This block runs after the fields declared above get their initial values, so the writes from
     * updateFromEntity to systemApp, flags, installTime and category are kept. A field with an
     * initializer declared below this block would overwrite them.
     */
    init {
        updateFromEntity(appEntity)
    } // update from app entity

    /**
     * True when the component has no user handle or belongs to the current user; only then does
     * open start the intent through the item's context.
     */
    private val launchable: Boolean = component.userHandle.let { it == null || mainViewModel.userManager.isCurrentUser(it) }

    /**
     * Built once on first access; open sets sourceBounds on this same instance before each launch
     * from a view.
     */
    private val launchIntent = LauncherUtils.createLazy {
        createLauncherIntent()
            .setComponent(component.componentName)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
    } // lazy load launch intent; only execute on demand

    private inline val launchIntent2: Intent
        get() = launchIntent.value

    private fun createLauncherIntent(): Intent {
        return Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    }

    override fun onRectChanged(rect: Rect?, bundle: Bundle?) {
        mainViewModel.launcherApps.startAppDetails(component, rect, bundle)
    }

    /**
     * Any exception from either start path, or from launchWith, is caught and shown as an
     * activity-not-available message. launchWith runs only after a start call has returned.
     */
    override fun open(view: View?, sourceItem: IconItem?, bundle: Bundle?) {
        try {
            if (launchable) {
                if (view != null) {
                    launchIntent2.sourceBounds = LauncherUtils2.getScreenBounds(view)
                }
                ContextCompat.startActivity(context, launchIntent2, bundle)
            } else {
                // Other profiles go through launcherApps, with screen bounds passed only when a
                // view is given.
                mainViewModel.launcherApps.startActivity(component,
                    view?.let { LauncherUtils2.getScreenBounds(it) },
                    bundle
                )
            }

            launchWith(sourceItem)
        } catch (e : Exception) {
            // e.g. target intent not found
            ErrorReporter.showActivityNotAvailable(context)
        }
    }

    fun updateFromEntity(appEntity: AppEntity) {

        val hasPackageName = component.packageName == appEntity.packageName
        val hasClass = component.className == appEntity.className
        // Throws IllegalArgumentException if the entity names another package or class, so a
        // refresh cannot move this item to a different component.
        require(hasPackageName && hasClass) {
            "Component name doesn't match: ${component.componentName} vs ${ComponentName(appEntity.packageName, appEntity.className)}"
        }

        // Flag bit 8 marks a system app; isSystemApp reports this same bit.
        systemApp = appEntity.flags and 8 != 0
        flags = appEntity.flags
        installTime = appEntity.installTime
        category = appEntity.storeCategory.toLong()

        // The scroll section is derived again from the entity's normalized label on each update.
        bind(appEntity.id, appEntity.label, appEntity.normalizedLabel, appEntity.icon, appEntity.iconColor, ScrollSection.fromChar(appEntity.normalizedLabel),
            appEntity.usageRank,
            appEntity.rank)
    }

    /**
     * Returns null when no saved item exists for infoId.index, when that item has no icon, or when
     * reading or decoding throws.
     */
    override fun loadIcon(): Drawable? {
        return try {
            (mainViewModel.database.appDao.getSavedItem(infoId.index)?.icon)?.let {
                IconManager.decodeBitmap(it)
            }
        } catch (e: Exception) {
            null
        }
    }

    override val canLaunch = true

    // Bit 0x40 is set in the entity flags when the user picked the icon.
    override fun hasCustomIcon() = (flags and 0x40) == 64

    fun isSystemApp(): Boolean {
        return systemApp
    }

    fun uninstall() {
        // try ACTION_DELETE first, fall back to ACTION_UNINSTALL_PACKAGE
        val packageURI = Uri.parse("package:" + component.packageName) // package URI
        try {
            // setData replaces the package URI given to the constructor with one whose fragment is
            // the class name; the target user goes in EXTRA_USER.
            val uninstallIntent = Intent(Intent.ACTION_DELETE, packageURI)
                .setData(Uri.fromParts("package", component.packageName, component.className)) // package and class of the component
                .putExtra(Intent.EXTRA_USER, component.userHandle) // user profile of the app
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            context.startActivity(uninstallIntent)

        } catch (anfe: ActivityNotFoundException) {
            // Runs only when no activity handles ACTION_DELETE. If this also fails, the error is
            // shown and reported, and nothing is thrown.
            try {
                context.startActivity(Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageURI)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (anfe2: ActivityNotFoundException) {
                    ErrorReporter.showUninstallError(context)
                    ErrorReporter.report(anfe2)
            }
        }
    }

}
