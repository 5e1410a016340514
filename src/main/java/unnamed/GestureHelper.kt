package unnamed

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.core.view.GestureDetectorCompat

/**
 * A gesture detector for the FAB and the home list; the list also reports when a scroll ran past
 * its top or bottom edge.
 */
class GestureHelper(context: Context, listener: GestureDetector.OnGestureListener) {
    private val detector = GestureDetectorCompat(context, listener)

    /**
     * True while the last scroll that the list could not absorb went past its top edge.
     */
    var overscrolledAtTop = false
        private set

    fun setLongPressEnabled(enabled: Boolean) = detector.setIsLongpressEnabled(enabled)

    fun onTouchEvent(event: MotionEvent): Boolean = detector.onTouchEvent(event)

    fun onOverscrollRemainder(atTop: Boolean) {
        overscrolledAtTop = atTop
    }
}
