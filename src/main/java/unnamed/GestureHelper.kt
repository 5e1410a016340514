package unnamed

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.core.view.GestureDetectorCompat

/**
 * A gesture detector for the FAB and the home list; the list also reports when a scroll ran past
 * its top or bottom edge, which onOverscroll is told.
 */
class GestureHelper @JvmOverloads constructor(context: Context, listener: GestureDetector.OnGestureListener,
        private val onOverscroll: (atTop: Boolean) -> Unit = {}) {
    private val detector = GestureDetectorCompat(context, listener)

    // With long press off, a held touch does not fire onLongPress.
    fun setLongPressEnabled(enabled: Boolean) = detector.setIsLongpressEnabled(enabled)

    fun onTouchEvent(event: MotionEvent): Boolean = detector.onTouchEvent(event)

    // The list calls this after a scroll passes an edge. atTop is true at the top edge and false
    // at the bottom.
    fun onOverscrollRemainder(atTop: Boolean) = onOverscroll(atTop)
}
