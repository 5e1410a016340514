package dralalio.launcher.purchase.ui

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import dralalio.launcher.R
import dralalio.launcher.util.dimension
import dralalio.launcher.util.withAttributes
import unnamed.pr
import unnamed.tr

class SheetView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                           defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {

    // Nullable: setElevation may run from the super constructor before this is set
    private val shapeDrawable: pr? = pr.b(context)

    init {
        val radius = resources.getDimension(R.dimen.corner_radius_large)
        // corner family 0: rounded corners
        val shapeModel = tr.b()
                .c(0, radius)
                .b(0, radius)
                .a()

        context.withAttributes(intArrayOf(R.attr.backgroundColorSecondary)) {
            // The stroke uses backgroundColorSecondary, falling back to color 0 when it is
            // missing.
            shapeDrawable?.a(context.dimension(R.dimen.stroke_width_button), it.getColor(0, 0))
        }

        shapeDrawable?.setShapeAppearanceModel(shapeModel)
        background = shapeDrawable
    }

    /**
     * Elevation is also passed to the shape drawable so it follows changes to the view's
     * elevation.
     */
    override fun setElevation(e: Float) {
        super.setElevation(e)
        shapeDrawable?.a(e)
    }
}
