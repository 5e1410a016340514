/*
 * Reports where a finger was lifted on a view, in screen coordinates, to the home state, without
 * consuming the touch.
 */
package unnamed

import android.graphics.Point
import android.view.MotionEvent
import android.view.View
import dralalio.launcher.core.MainViewModel

internal class ClockTouchListener(
    private val mainViewModel: MainViewModel
) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            val viewPos = intArrayOf(0, 0)
            v.getLocationOnScreen(viewPos)
            val localIndex = event.actionIndex
            // getX and getY are relative to the view, so adding its screen position gives screen
            // coordinates: a view at (100, 300) touched at (20, 15) yields (120, 315).
            viewPos[0] += event.getX(localIndex).toInt()
            viewPos[1] += event.getY(localIndex).toInt()
            mainViewModel.homeState.postActionWithPayload(40, Point(viewPos[0], viewPos[1]))
        }
        // Returning false leaves the event unconsumed, so other handlers on the view still receive
        // it.
        return false
    }

}
