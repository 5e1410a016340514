package dralalio.launcher.sesame

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import dralalio.launcher.R

/** A [Drawable] that draws a colored round background with an icon on top of it. */
class CircleIconDrawable(
        context: Context,
        /** The dynamic icon drawn on top of the colored round background. */
        private val child: Drawable,
        /** The color of the child icon drawn by this [Drawable] */
        iconColor: Int,
        /**
         * The solid color drawn as the background of this [Drawable].
         * [iconColor] is drawn over this color.
         */
        bgColor: Int = ContextCompat.getColor(context, R.color.grey_100)
) : ColoredCircleDrawable(context, bgColor) {
    /**
     * Visibility, state and level are copied to the child once, at construction. The true flag
     * restarts any child animation.
     */
    init {
        child.setTint(iconColor)
        child.setVisible(isVisible, true)
        child.state = state
        child.level = level
        // re-invalidate after state changes
        invalidateSelf()
    }

    override fun updateGeometry(bounds: Rect) {
        super.updateGeometry(bounds)
        val size = bounds.width()
        // This is the icon's half-width. A 44 px wide drawable gives 12 px, so the child gets a 24
        // px square centred on the circle. Edges truncate toward zero.
        val iconWidth = size * ICON_SIZE_FRACTION
        val left = (centerX - iconWidth).toInt()
        val top = (centerY - iconWidth).toInt()
        val right = (centerX + iconWidth).toInt()
        val bottom = (centerY + iconWidth).toInt()
        child.setBounds(left, top, right, bottom)
    }

    /**
     * Sizes come from the child, so layouts measure this like the bare icon.
     */
    override fun getIntrinsicWidth(): Int = child.intrinsicWidth
    override fun getIntrinsicHeight(): Int = child.intrinsicHeight
    override fun getMinimumWidth(): Int = child.minimumWidth
    override fun getMinimumHeight(): Int = child.minimumHeight

    override fun draw(canvas: Canvas) {
        // draw the background
        super.draw(canvas)
        // Drawn after the background so the icon sits on top.
        child.draw(canvas)
    }

    companion object {
        /** The ratio of the icon's half-width to the width of the drawable. */
        private const val ICON_SIZE_FRACTION = .27272728f
    }
}
