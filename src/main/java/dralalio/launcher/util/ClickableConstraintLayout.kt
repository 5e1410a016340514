/*
 * A ConstraintLayout that calls clickListener when a touch lifts without having moved past the
 * touch slop from its down point. onTouchEvent records the down position and sets pressed; a move
 * beyond the slop or a cancel clears it, and the up event fires the listener only while it is
 * still set.
 */
package dralalio.launcher.util

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.constraintlayout.widget.ConstraintLayout

internal class ClickableConstraintLayout : ConstraintLayout {
    var clickListener: (() -> Unit)? = null

    /**
     * Each constructor assigns this from the density-scaled system slop.
     */
    private val touchSlop: Float
    private var downX: Float = 0.toFloat()
    private var downY: Float = 0.toFloat()

    private var pressed: Boolean = false

    constructor(context: Context) : super(context) {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    }

    private fun isWithinSlop(
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float,
        slop: Float
    ): Boolean {
        // The axes are checked separately, a square rather than a circle: with slop 8, a move of
        // (6, 6) stays within and (9, 0) does not.
        return (Math.abs(x1 - x2) <= slop) && (Math.abs(y1 - y2) <= slop)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.run {
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = x
                    downY = y
                    pressed = true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (pressed && !isWithinSlop(x, y, downX, downY, touchSlop)) {
                        pressed = false
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (pressed) {
                        clickListener?.invoke()
                    }
                    pressed = false
                    // The up event is consumed without reaching super.
                    return true; // swallow
                }
                MotionEvent.ACTION_CANCEL -> {
                    pressed = false
                }
                else -> {
                }
            }
        }
        // For ACTION_DOWN, super's result decides whether this view receives the rest of the
        // gesture.
        return super.onTouchEvent(event)
    }
}
