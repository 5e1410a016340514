package dralalio.launcher.imported.color

import androidx.core.graphics.ColorUtils

/**
 * Colour contrast search: keeps a colour's hue and moves its lightness until it stands out
 * enough against another colour.
 */
object ContrastColors {

    /**
     * Returns color, darkened in LAB lightness as little as needed to reach minRatio contrast
     * against other; findFg tells whether color is the foreground (drawn on other) or the
     * background (under other).
     */
    @JvmStatic
    fun findContrastColor(color: Int, other: Int, findFg: Boolean, minRatio: Float): Int {
        var fg = if (findFg) color else other
        var bg = if (findFg) other else color
        // When the contrast is already enough, the colour comes back unchanged.
        if (ColorUtils.calculateContrast(fg, bg) >= minRatio) return color

        val lab = DoubleArray(3)
        ColorUtils.colorToLAB(color, lab)
        var low = 0.0
        var high = lab[0]
        // Binary search on the lightness between black and the colour's own lightness.
        repeat(15) {
            val lightness = (low + high) / 2
            val candidate = ColorUtils.LABToColor(lightness, lab[1], lab[2])
            if (findFg) fg = candidate else bg = candidate
            // low only ever holds a lightness that passed. Fifteen halvings of a range of at most
            // 100 leave a step of about 0.003.
            if (ColorUtils.calculateContrast(fg, bg) > minRatio) low = lightness else high = lightness
        }
        // If no candidate passed, low is still 0 and the result is the darkest colour with the
        // same a and b.
        return ColorUtils.LABToColor(low, lab[1], lab[2])
    }
}
