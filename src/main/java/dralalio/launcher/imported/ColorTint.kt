package dralalio.launcher.imported

import android.graphics.Color
import androidx.core.graphics.ColorUtils

/**
 * Turns a notification's accent colour into a pale background on which text in that colour stays
 * readable.
 */
object ColorTint {
    /**
     * ORing in BLACK forces full alpha, then the colour moves 85% toward white: red 0xFFFF0000
     * becomes about 0xFFFFD8D8.
     */
    fun adjust(color: Int): Int = ColorUtils.blendARGB(color or Color.BLACK, Color.WHITE, 0.85f)
}
