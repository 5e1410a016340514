package dralalio.launcher.sesame

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** A simple [Drawable] that fills the canvas with a solid color */
abstract class SolidColorDrawable(
        /** The color that will be drawn */
        private val color: Int
) : Drawable() {
    /**
     * drawColor fills the whole clip, not just this drawable's bounds.
     */
    override fun draw(canvas: Canvas) = canvas.drawColor(color)

    /**
     * Alpha is fixed. Setting it or a color filter throws.
     */
    override fun getAlpha(): Int = 255

    override fun setAlpha(alpha: Int) = throw UnsupportedOperationException()

    override fun setColorFilter(colorFilter: ColorFilter?) = throw UnsupportedOperationException()

    /**
     * Reported as translucent whatever the color's alpha.
     */
    @Suppress("DEPRECATION")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
