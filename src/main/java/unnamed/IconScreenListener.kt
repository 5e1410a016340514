package unnamed

import android.graphics.drawable.Drawable

/** The icon picker screens, as the icon tiles see them: a cache for loaded icons and the choice. */
interface IconScreenListener {
    fun getOwner(): IconItemBase
    /**
     * Keyed by the icon's resource id. Returns null on a miss.
     */
    fun getCachedIcon(i: Int): Drawable?
    fun cacheIcon(i: Int, drawable: Drawable)
    fun applyIcon(drawable: Drawable)
}
