package dralalio.launcher.sesame

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

/** A [Drawable] that gives access to a circle that it fills with a color. */
abstract class ColoredCircleDrawable(
        context: Context,
        /** The color the circle is filled with. */
        private val color: Int
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        color = this@ColoredCircleDrawable.color
    }

    /** The radius in pixels of the circle drawn by this [Drawable] */
    private var radius: Float = 0f

    /** The x pixel coordinate of the circle drawn by this [Drawable] */
    protected var centerX: Float = 0f
        private set

    /** The y pixel coordinate of the circle drawn by this [Drawable] */
    protected var centerY: Float = 0f
        private set

    /**
     * When the bounds are updated, this is called so that we can recalculate the
     * [centerX], [centerY] and [radius] values.
     */
    protected open fun updateGeometry(bounds: Rect) {
        val size = bounds.width()
        centerX = bounds.exactCenterX()
        centerY = bounds.exactCenterY()
        // Radius comes from width only. A 48 px wide drawable gets radius 22 px, leaving 2 px on
        // each side.
        radius = size * RADIUS_RATIO
    }

    /**
     * The circle is drawn within whatever geometry the last bounds change produced. Before any
     * bounds are set, all values are 0.
     */
    override fun draw(canvas: Canvas) {
        canvas.drawCircle(centerX, centerY, radius, paint)
    }

    /**
     * Alpha is fixed at 255. Changing it or adding a color filter throws.
     */
    override fun getAlpha(): Int = 255

    override fun setAlpha(alpha: Int) = throw UnsupportedOperationException()

    override fun setColorFilter(colorFilter: ColorFilter?) = throw UnsupportedOperationException()

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun onBoundsChange(bounds: Rect?) {
        super.onBoundsChange(bounds)
        // Null bounds keep the previous geometry.
        if (bounds != null) {
            updateGeometry(bounds)
        }
    }

    companion object {
        /** The ratio of the circle's radius to the width of the drawable. */
        private const val RADIUS_RATIO = .45833334f
    }
}
