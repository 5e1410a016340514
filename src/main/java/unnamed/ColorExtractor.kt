package unnamed

import android.graphics.Bitmap
import android.graphics.Color

/**
 * The colour an icon shows most: the average of its opaque pixels.
 */
object ColorExtractor {
    private const val SAMPLES = 24

    @JvmStatic
    fun extractColor(bitmap: Bitmap): Int {
        var r = 0L
        var g = 0L
        var b = 0L
        var count = 0
        // Integer division keeps about SAMPLES reads per axis: width 100 gives step 4, reading 25
        // columns. Icons narrower than 24 pixels are read in full.
        val stepX = maxOf(1, bitmap.width / SAMPLES)
        val stepY = maxOf(1, bitmap.height / SAMPLES)
        for (y in 0 until bitmap.height step stepY) {
            for (x in 0 until bitmap.width step stepX) {
                val pixel = bitmap.getPixel(x, y)
                // Transparent and half-transparent pixels are the icon's background, not its colour.
                if (Color.alpha(pixel) < 128) continue
                r += Color.red(pixel)
                g += Color.green(pixel)
                b += Color.blue(pixel)
                count++
            }
        }
        // With no pixel at alpha 128 or above, the result is 0, transparent black.
        if (count == 0) return 0
        return Color.rgb((r / count).toInt(), (g / count).toInt(), (b / count).toInt())
    }
}
