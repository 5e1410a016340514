package unnamed

import android.graphics.drawable.Drawable

/**
 * The values of one App row that an app item binds.
 */
class AppEntity(entity: SavedItemInfo) {
    /**
     * Each field is read once when this is built; a later change to the row is not seen here.
     */
    val id = entity.id
    val packageName = entity.packageName
    val className = entity.className
    val userId = entity.user
    val flags = entity.flags
    val installTime = entity.firstInstallTime
    val label = entity.label
    val normalizedLabel = entity.normalizedLabel
    /** The icon is loaded later from the stored bytes. */
    val icon: Drawable? = null
    val iconColor = entity.iconColor
    val usageRank = entity.usageRank
    val rank = entity.rank
    val storeCategory = entity.storeCategory
}
