package dralalio.launcher.util

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

/**
 * This view is only meant to be a background element to receive clicks from outside an underlying
 * ui element; it reports only clicks made without moving past the touch slop.
 */
internal class DismissView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Read once, since the slop is fixed for the context.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    private var downX: Float = 0.toFloat()
    private var downY: Float = 0.toFloat()
    private var tracking = false

    init {
        setWillNotDraw(true)
        // Registering a listener makes the view clickable, so super.onTouchEvent handles the
        // gesture. This listener applies until clickWithoutMovementListener is set.
        setOnClickListener {
            if (tracking) {
                clickWithoutMovementListener?.invoke()
            }
        }
    }

    var clickWithoutMovementListener: (() -> Unit)? = null
        set(listener) {
            field = listener
            if (listener != null) {
                // Replaces the init listener; the tracking check now lives in
                // DismissClickListener.
                setOnClickListener(DismissClickListener(listener, this))
            } else {
                setOnClickListener(null)
            }
        }

    @SuppressLint("ClickableViewAccessibility") // Overriding touch handling without click is intended
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.y
                    tracking = true
                }
                MotionEvent.ACTION_MOVE -> {
                    // A drag past the slop on either axis stops tracking. Tracking is only
                    // restored on the next DOWN.
                    if (tracking && (Math.abs(event.x - downX) > touchSlop ||
                                Math.abs(event.y - downY) > touchSlop)) {
                        tracking = false // Stop tracking if this is a drag event
                    }
                }
                else -> {
                }
            }
        }
        // The click comes from super on UP, while tracking still reflects this gesture.
        return super.onTouchEvent(event)
    }

    fun isTracking(): Boolean = tracking
}
