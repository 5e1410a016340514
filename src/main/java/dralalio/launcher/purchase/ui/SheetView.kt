/*
 * Draws a ConstraintLayout over a Material shape drawable with only the top corners rounded to the
 * large radius and a stroke in the secondary background colour. The drawable is created with an
 * elevation overlay, and setElevation keeps its elevation in step with the view's.
 */
package dralalio.launcher.purchase.ui

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import dralalio.launcher.R
import dralalio.launcher.util.getDimension
import dralalio.launcher.util.withAttributes
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel

class SheetView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                           defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {

    // Nullable: setElevation may run from the super constructor before this is set
    private val shapeDrawable: MaterialShapeDrawable? = MaterialShapeDrawable.createWithElevationOverlay(context)

    init {
        val radius = resources.getDimension(R.dimen.corner_radius_large)
        // corner family 0: rounded corners
        val shapeModel = ShapeAppearanceModel.builder()
                .setTopLeftCorner(CornerFamily.ROUNDED, radius)
                .setTopRightCorner(CornerFamily.ROUNDED, radius)
                .build()

        context.withAttributes(intArrayOf(R.attr.backgroundColorSecondary)) {
            // The stroke width uses the button stroke dimension, and colour 0 is used if the
            // attribute doesn't resolve.
            shapeDrawable?.setStroke(context.getDimension(R.dimen.stroke_width_button), it.getColor(0, 0))
        }

        shapeDrawable?.shapeAppearanceModel = shapeModel
        background = shapeDrawable
    }

    /**
     * Mirrors the view's elevation onto the drawable so that its elevation overlay matches the
     * view.
     */
    override fun setElevation(e: Float) {
        super.setElevation(e)
        shapeDrawable?.elevation = e
    }
}
