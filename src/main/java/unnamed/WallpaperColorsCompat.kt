package unnamed

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import androidx.core.graphics.ColorUtils

/**
 * The wallpaper's main colour and its hints for text and theme, computed from its image, for
 * systems without [android.app.WallpaperColors] (API 27).
 */
class WallpaperColorsCompat private constructor(val primaryColor: Int, val colorHints: Int) {
    companion object {
        /** Dark text reads well on the wallpaper. */
        const val HINT_SUPPORTS_DARK_TEXT = 1
        /** The wallpaper is dark enough for a dark theme. */
        const val HINT_SUPPORTS_DARK_THEME = 2
        private const val SIZE = 64

        fun fromDrawable(drawable: Drawable): WallpaperColorsCompat {
            // A 64x64 draw is enough for colour statistics and keeps the loop at 4096 pixels.
            val bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, SIZE, SIZE)
            drawable.draw(canvas)
            return fromBitmap(bitmap)
        }

        /**
         * The primary colour is the most frequent one after reducing each channel to 4 bits; the
         * hints follow the mean luminance of all pixels.
         */
        fun fromBitmap(bitmap: Bitmap): WallpaperColorsCompat {
            val scaled = Bitmap.createScaledBitmap(bitmap, SIZE, SIZE, true)
            val pixels = IntArray(SIZE * SIZE)
            scaled.getPixels(pixels, 0, SIZE, 0, 0, SIZE, SIZE)
            val counts = HashMap<Int, Int>()
            var luminance = 0.0
            for (pixel in pixels) {
                // Keeps the top 4 bits of each channel; for example, 0x3A, 0x7B, 0xC4 fall in
                // bucket 0x30, 0x70, 0xC0.
                val bucket = Color.rgb(Color.red(pixel) and 0xF0, Color.green(pixel) and 0xF0, Color.blue(pixel) and 0xF0)
                counts[bucket] = (counts[bucket] ?: 0) + 1
                // Alpha is forced opaque, so transparent pixels count by their colour alone.
                luminance += ColorUtils.calculateLuminance(pixel or -0x1000000)
            }
            luminance /= pixels.size
            val primary = counts.maxByOrNull { it.value }?.key ?: Color.BLACK
            var hints = 0
            // A mean luminance between 0.25 and 0.5 sets neither hint.
            if (luminance > 0.5) hints = hints or HINT_SUPPORTS_DARK_TEXT
            if (luminance < 0.25) hints = hints or HINT_SUPPORTS_DARK_THEME
            // Moves each channel to the middle of its 16-wide bucket; for example, 0x30 becomes
            // 0x38.
            return WallpaperColorsCompat(primary or 0x080808, hints)
        }
    }
}
