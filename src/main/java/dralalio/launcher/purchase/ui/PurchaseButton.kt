/*
 * Builds a MaterialButton with all four corners rounded to the huge corner radius, a background
 * and ripple colour taken from theme attributes, and a fixed stroke width. All of it is applied
 * once at construction, so any layout using the button gets this look without extra attributes.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import dralalio.launcher.R
import dralalio.launcher.util.withAttributes
import com.google.android.material.button.MaterialButton
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.ShapeAppearanceModel

class PurchaseButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                    defStyleAttr: Int = 0)
    : MaterialButton(context, attrs, defStyleAttr) {

    init {
        val radius = resources.getDimension(R.dimen.corner_radius_huge)
        // corner family 0: rounded corners
        val shapeModel = ShapeAppearanceModel.builder().setAllCorners(CornerFamily.ROUNDED, radius).build()

        // Indexes 0 and 1 follow the order of this attribute array, and an attribute that doesn't
        // resolve falls back to colour 0.
        context.withAttributes(intArrayOf(R.attr.backgroundColor, R.attr.onBackgroundRippleColor)) {
            setBackgroundColor(it.getColor(0, 0))
            rippleColor = ColorStateList.valueOf(it.getColor(1, 0))
        }

        strokeWidth = context.resources.getDimensionPixelSize(R.dimen.stroke_width_button)
        shapeAppearanceModel = shapeModel
    }
}
