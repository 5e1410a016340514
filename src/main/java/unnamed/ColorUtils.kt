package unnamed

import android.graphics.Color
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.FloatRange

fun MaterialDialog.resolveColor(@AttrRes attr: Int? = null,
                                fallback: Int? = null,
                                fallbackProvider: (() -> Int)? = null): Int {
  return DialogUtils.resolveColor(dialogContext, attr, fallback, fallbackProvider)
}

fun MaterialDialog.resolveColors(attrs: IntArray,
                                 mapper: ((Int) -> Int)? = null): IntArray {
  return DialogUtils.resolveColors(dialogContext, attrs, mapper)
}

/**
 * alphaValue should be in 0..1; the fraction is truncated, so 0.5 gives alpha 127.
 */
@ColorInt fun @receiver:ColorInt Int.withAlpha(@FloatRange(from = 0.0, to = 1.0) alphaValue: Float): Int {
  // The original alpha of the color is dropped and replaced.
  val alphaPart = (255 * alphaValue).toInt()
  return Color.argb(alphaPart, Color.red(this), Color.green(this), Color.blue(this))
}
