package unnamed

import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.Drawable

/**
 * The round icon shape of one pixel size. An adaptive icon is masked to the shape already; any
 * other icon is shrunk to 44/48 so its corners stay inside the shape.
 */
class IconShape private constructor(val size: Int) {

    fun scaleFor(icon: Drawable): Float = if (icon is AdaptiveIconDrawable) 1f else LEGACY_ICON_SCALE

    companion object {
        /**
         * 44/48 ≈ 0.917: a 48-unit icon is drawn at 44 units, leaving 2 units free on each side.
         */
        private const val LEGACY_ICON_SCALE = 44f / 48f

        fun forSize(size: Int) = IconShape(size)
    }
}
