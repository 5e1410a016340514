/*
 * Provides a FrameLayout that caps its own measured size. The caps are read from the MaxLayout
 * styled attributes when any are given, and otherwise stay at Int.MAX_VALUE, which means no limit.
 * onMeasure replaces any incoming spec whose size exceeds its cap with an AT_MOST spec at the cap.
 * If measuring with the capped specs throws, the error is reported and measurement is repeated
 * with the original specs.
 */
package dralalio.launcher.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import unnamed.ErrorReporter
import dralalio.launcher.R

class MaxLayout : FrameLayout {
    /**
     * Int.MAX_VALUE means no cap; the maxHeight and maxWidth attributes override the defaults.
     */
    var maxHeight = Int.MAX_VALUE
    var maxWidth = Int.MAX_VALUE

    constructor(context: Context) : super(context) {
        readAttributes(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        readAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        readAttributes(context, attrs)
    }

    /**
     * With no attrs, as in the one-argument constructor, both caps keep their defaults; an
     * attribute that is absent falls back to the current value.
     */
    private fun readAttributes(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.MaxLayout, 0, 0
            )
            try {
                maxWidth = typedArray.getDimensionPixelSize(R.styleable.MaxLayout_maxWidth, maxWidth)
                maxHeight = typedArray.getDimensionPixelSize(R.styleable.MaxLayout_maxHeight, maxHeight)
            } finally {
                // Recycled in finally so that the TypedArray is returned even if reading throws.
                typedArray.recycle()
            }
        }
    }

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var localWidthMeasureSpec = widthMeasureSpec
        var localHeightMeasureSpec = heightMeasureSpec
        try {
            // For example, an EXACTLY 1200px width with maxWidth 800 becomes AT_MOST 800, so the
            // layout may end up narrower than 800. Sizes at or under a cap keep their original
            // spec and mode.
            if (MeasureSpec.getSize(localWidthMeasureSpec) > maxWidth) localWidthMeasureSpec =
                MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST)
            if (MeasureSpec.getSize(localHeightMeasureSpec) > maxHeight) localHeightMeasureSpec =
                MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
            super.onMeasure(localWidthMeasureSpec, localHeightMeasureSpec)
        } catch (e: Exception) {
            ErrorReporter.report(RuntimeException("MaxHeightException"))
            // Fall back to the unconstrained measure specs
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }
}
