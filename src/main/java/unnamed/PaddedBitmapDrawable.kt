package unnamed

import android.graphics.Bitmap
import android.graphics.Canvas

/**
 * An icon bitmap drawn at scale of its bounds, centred, leaving an even margin.
 */
class PaddedBitmapDrawable(bitmap: Bitmap, private val scale: Float) : IconDrawable(bitmap) {

    override fun draw(canvas: Canvas) {
        val save = canvas.save()
        // Scaling about the centre keeps the margin even; scale 0.9 leaves 5% on each side.
        canvas.scale(scale, scale, bounds.exactCenterX(), bounds.exactCenterY())
        super.draw(canvas)
        // Restoring to the saved count also undoes any saves super left behind.
        canvas.restoreToCount(save)
    }
}
