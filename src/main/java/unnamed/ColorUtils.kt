/*
 * Extensions that resolve theme colors for a MaterialDialog's window context through MDUtil, plus
 * a helper that replaces a packed color's alpha channel.
 */
package unnamed

import android.graphics.Color
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.FloatRange
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.utils.MDUtil

fun MaterialDialog.resolveColor(@AttrRes attr: Int? = null,
                                fallback: Int? = null,
                                fallbackProvider: (() -> Int)? = null): Int {
  // A fixed fallback is wrapped in a lambda that returns that color, and a given fallbackProvider
  // wins over fallback when both are passed.
  return MDUtil.resolveColor(windowContext, attr = attr, fallback = fallbackProvider ?: fallback?.let { color -> { color } })
}

fun MaterialDialog.resolveColors(attrs: IntArray,
                                 mapper: ((Int) -> Int)? = null): IntArray {
  return MDUtil.resolveColors(windowContext, attrs, mapper)
}

@ColorInt fun @receiver:ColorInt Int.withAlpha(@FloatRange(from = 0.0, to = 1.0) alphaValue: Float): Int {
  // The fraction is scaled and truncated, so 0.5 gives 127; the receiver's own alpha is dropped
  // and only its red, green and blue are kept.
  val alphaPart = (255 * alphaValue).toInt()
  return Color.argb(alphaPart, Color.red(this), Color.green(this), Color.blue(this))
}
