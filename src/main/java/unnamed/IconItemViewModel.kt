/*
 * Each call reloads the pack's back, mask and upon drawables by name and builds a fresh bitmap
 * from them. Without a mask the scaled icon goes straight onto the back, and every step that is
 * set is applied.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.Drawable
import dralalio.launcher.core.MainViewModel

/**
 * Fits an icon the pack has no own drawable for into the pack's style: the icon is scaled by the
 * pack's factor, cut by its mask and drawn between its back and upon layers.
 */
class IconItemViewModel(private val pack: IconPackInfo, private val mainViewModel: MainViewModel) {
    fun styleIcon(icon: Drawable): Drawable {
        val back = pack.iconBack?.let(pack::loadNamedDrawable)
        val mask = pack.iconMask?.let(pack::loadNamedDrawable)
        val upon = pack.iconUpon?.let(pack::loadNamedDrawable)
        // With no layers and scale 1 the result would look the same as the input, so the input is
        // returned unwrapped.
        if (back == null && mask == null && upon == null && pack.scale == 1f) return icon
        // For example an icon of 96 on a back of 192 gives 192. The floor of 1 keeps the size
        // positive when both widths are -1 or 0.
        val size = maxOf(icon.intrinsicWidth, back?.intrinsicWidth ?: 0, 1)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        back?.apply { setBounds(0, 0, size, size); draw(canvas) }
        // Size 192 at scale 0.75 gives (192 - 144) / 2 = 24, so the icon spans 24 to 168. A scale
        // above 1 gives a negative inset and the icon is clipped at the edges.
        val inset = ((size - size * pack.scale) / 2).toInt()
        // The icon gets its own layer so the mask erases only icon pixels and leaves the back
        // untouched.
        val layer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val layerCanvas = Canvas(layer)
        icon.setBounds(inset, inset, size - inset, size - inset)
        icon.draw(layerCanvas)
        mask?.let {
            // DST_OUT keeps the layer only where the mask is transparent, so opaque mask pixels
            // cut the icon away.
            val paint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT) }
            val maskBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
            it.setBounds(0, 0, size, size)
            it.draw(Canvas(maskBitmap))
            layerCanvas.drawBitmap(maskBitmap, 0f, 0f, paint)
        }
        canvas.drawBitmap(layer, 0f, 0f, null)
        upon?.apply { setBounds(0, 0, size, size); draw(canvas) }
        return IconDrawable(bitmap)
    }
}
