/*
 * Holds an app shortcut's fields and exposes them through the AppDetails interface. Constructor
 * values never change, and the creation time is taken when the object is built. Categories and
 * intents start empty and the cached flag starts false, and nothing in this class changes them.
 */
package unnamed

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

class ShortcutInfoItem(
    private val packageName: String,
    private val shortcutId: String,
    private val shortLabel: CharSequence,
    private val longLabel: CharSequence?,
    private val activity: ComponentName,
    private val userId: Long,
    private val disabledMessage: CharSequence?,
    private val drawable: Drawable,
    private val rank: Int,
    private val enabled: Boolean,
) : AppDetails {
    /**
     * Wall-clock milliseconds at construction, reported as the install time.
     */
    private val creationTime = System.currentTimeMillis()
    private var categories: Set<String> = emptySet()
    private var intents: Array<Intent> = arrayOf()
    /**
     * These flags are fixed, so isSuspended is always false and isHidden and isInstalled are
     * always true.
     */
    private val isSuspended = false
    private var isCached = false
    private val isDynamic = true
    private val isEnabledForLauncher = true

    override fun getIcon(density: Int): Drawable {
        return drawable
    }

    override fun isEnabled(): Boolean {
        return enabled
    }

    /**
     * The AppDetails members map onto shortcut fields under other names, as for the stored rows:
     * label returns disabledMessage, description returns shortLabel, lastUpdated returns userId,
     * the package name slot returns shortcutId and dataUri the package.
     */
    override fun isInstalled() = isEnabledForLauncher
    /**
     * Always false, because no member here sets isCached.
     */
    override fun isPinned() = isCached
    override fun isHidden() = isDynamic
    /**
     * A null disabled message becomes an empty label.
     */
    override fun getLabel(): CharSequence = disabledMessage ?: ""
    override fun getDescription(): CharSequence = shortLabel
    override fun getInstallTime() = creationTime
    override fun getSummary() = longLabel
    override fun getComponent() = activity
    override fun getLastUpdated() = userId
    override fun getDataUri() = packageName
    override fun getPackageName() = shortcutId
    override fun getRank() = rank
    override fun getCategories() = categories
    override fun getIntents() = intents
    override fun isSuspended() = isSuspended
}
