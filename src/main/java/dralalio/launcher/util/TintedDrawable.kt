/*
 * Holds a mutated copy of a drawable so that tinting it leaves other users of the same resource
 * alone, and skips re-tinting when the colour hasn't changed.
 */
package dralalio.launcher.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

class TintedDrawable(drawable: Drawable) {
  constructor(context: Context, @DrawableRes drawableResId: Int) : this(context.getDrawable(drawableResId)!!)

  /**
   * Mutated copy of the given drawable
   */
  val drawable: Drawable = drawable.mutate()

  /**
   * Starts at 0, so a first setTint(0) is skipped and the drawable stays untinted.
   */
  @ColorInt
  private var tint = 0

  fun setTint(@ColorInt color: Int) {
    if (tint != color) {
      tint = color
      drawable.tintCompat(color)
    }
  }
}
