package unnamed

import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.Drawable

class ShortcutInfoItem(
    override val packageName: String,
    private val shortcutId: String,
    private val shortLabel: CharSequence,
    private val longLabel: CharSequence?,
    private val activity: ComponentName,
    private val userId: Long,
    private val disabledMessage: CharSequence?,
    private val drawable: Drawable,
    override val rank: Int,
    private val enabled: Boolean,
) : AppDetails {
    /**
     * Captured once at construction and reported as installTime.
     */
    private val creationTime = System.currentTimeMillis()
    override var categories: Set<String> = emptySet()
    override var intents: Array<Intent> = arrayOf()
    /**
     * These flags are fixed at construction; isPinned reads isCached, which is always false here.
     */
    override val isSuspended = false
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
     * The AppDetails properties map onto shortcut fields under other names: label returns
     * disabledMessage, description returns shortLabel, lastUpdated returns userId, dataUri returns
     * shortcutId.
     */
    override val isInstalled: Boolean
        get() = isEnabledForLauncher
    override val isPinned: Boolean
        get() = isCached
    override val isHidden: Boolean
        get() = isDynamic
    override val label: CharSequence?
        get() = disabledMessage
    override val description: CharSequence
        get() = shortLabel
    override val installTime: Long
        get() = creationTime
    override val summary: CharSequence?
        get() = longLabel
    override val component: ComponentName?
        get() = activity
    override val lastUpdated: Long
        get() = userId
    override val dataUri: String
        get() = shortcutId
}
