package dralalio.launcher.sesame

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable

/** A [Drawable] that fills a solid colored background on which it draws the specified [child] */
class ImageCircleDrawable(
        /** The dynamic icon drawn on top of the colored background */
        private val child: Drawable,
        /** The color of the child [Drawable], drawn on top of the solid background color */
        iconColor: Int,
        bgColor: Int,
        private val scale: Float
) : SolidColorDrawable(bgColor) {
    /**
     * Visibility, state and level are copied once, at construction. Later changes are not
     * forwarded here.
     */
    init {
        child.setTint(iconColor)
        child.setVisible(isVisible, true) // same visibility as this
        child.state = state // same state
        child.level = level
        // re-invalidate after state changes
        invalidateSelf()
    }

    private fun updateChildBounds(bounds: Rect) {
        val centerX = bounds.exactCenterX()
        val centerY = bounds.exactCenterY()
        // Scale is the fraction of width the child spans. Width 100 and scale 0.5 give a 25 px
        // half-width, which makes a 50 × 50 child. Height also uses width.
        val iconWidth = bounds.width() * (scale / 2f)
        val left = (centerX - iconWidth).toInt()
        val top = (centerY - iconWidth).toInt()
        val right = (centerX + iconWidth).toInt()
        val bottom = (centerY + iconWidth).toInt()
        child.setBounds(left, top, right, bottom)
    }

    override fun draw(canvas: Canvas) {
        // draw the background
        super.draw(canvas)
        // Drawn after the background so the child is on top.
        child.draw(canvas)
    }

    /**
     * Sizes come from the child, so layouts measure this like the bare icon.
     */
    override fun getIntrinsicWidth(): Int = child.intrinsicWidth
    override fun getIntrinsicHeight(): Int = child.intrinsicHeight
    override fun getMinimumWidth(): Int = child.minimumWidth
    override fun getMinimumHeight(): Int = child.minimumHeight

    override fun onBoundsChange(bounds: Rect?) {
        super.onBoundsChange(bounds)
        // Null bounds keep the child's previous bounds.
        if (bounds != null) {
            updateChildBounds(bounds)
        }
    }
}
