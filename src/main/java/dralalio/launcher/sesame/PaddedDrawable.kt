package dralalio.launcher.sesame

import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.appcompat.graphics.drawable.DrawableWrapperCompat
import kotlin.math.roundToInt

/** A [Drawable] that wraps another [Drawable] and applies padding on all sides. */
class PaddedDrawable(
        child: Drawable,
        /** The fraction of the bounds' width that the wrapped drawable occupies. */
        private val insetRatio: Float
) : DrawableWrapperCompat(child) {
    /**
     * The number of pixels on each side of the default [Rect] that must be
     * excluded to create the padding specified by [insetRatio]
     */
    private var inset: Int = 0

    /** A temporary re-used, persistent [Rect] object */
    private val tempRect = Rect()

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int {
        val childOpacity = super.getOpacity()
        // An opaque child is reported as translucent because the inset margin is not drawn.
        return if (childOpacity == PixelFormat.OPAQUE) PixelFormat.TRANSLUCENT else childOpacity
    }

    override fun getPadding(padding: Rect): Boolean {
        // Adds the inset to the child's own padding and always reports that padding exists.
        super.getPadding(padding)
        // expand the padding by the inset amount (pixels) that we calculated for the default rect
        padding.left += inset
        padding.top += inset
        padding.right += inset
        padding.bottom += inset
        return true
    }

    override fun onBoundsChange(bounds: Rect?) {
        super.onBoundsChange(bounds)
        // Null bounds keep the previous inset.
        if (bounds == null) return

        // calculate the number of pixels that need to be excluded
        // we divide by two since there is an equal amount on all four sides
        inset = (bounds.width() * ((1 - insetRatio) / 2f)).roundToInt()

        // copy the given bounds, recalculate and apply them to the child
        tempRect.set(bounds)
        // The inset is taken from width and applied to all sides. Width 100 with insetRatio 0.8
        // gives round(100 × 0.1) = 10, so the child gets an 80 px box. Height is shrunk by the
        // same pixels.
        tempRect.left += inset
        tempRect.top += inset
        tempRect.right -= inset
        tempRect.bottom -= inset
        // Hands the shrunken rect to the wrapped drawable, while this drawable keeps the full
        // bounds.
        super.onBoundsChange(tempRect)
    }
}
