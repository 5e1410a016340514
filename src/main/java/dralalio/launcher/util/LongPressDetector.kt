/*
 * Detects a long press by posting a check that runs after the system long-press timeout: schedule
 * starts the wait, and cancel removes the pending check and resets the fired flag. The check acts
 * only while the view is attached and its window is focused. It calls the listener, or the view's
 * own performLongClick when there is none, and marks the press fired only when that call reports
 * it handled.
 */
package dralalio.launcher.util

import android.view.View
import android.view.ViewConfiguration

class LongPressDetector(
    val view: View,
    val listener: View.OnLongClickListener?
) {
    private val longPressTimeout = ViewConfiguration.getLongPressTimeout()
    private var longPressFired = false
    private var pendingCheck: CheckForLongPress? = null

    val isLongPressFired: Boolean get() = longPressFired

    fun cancel() {
        longPressFired = false
        pendingCheck?.let {
            this.view.removeCallbacks(it)
            pendingCheck = null
        }
    }

    fun schedule() {
        longPressFired = false
        val pendingCheck = pendingCheck ?: CheckForLongPress().also { pendingCheck = it }
        this.view.postDelayed(pendingCheck, longPressTimeout.toLong())
    }

    inner class CheckForLongPress : Runnable {
        override fun run() {
            if (view.parent != null && view.hasWindowFocus() && !longPressFired) {
                val handled = if (listener != null) {
                    listener.onLongClick(view)
                } else {
                    view.performLongClick()
                }
                if (handled) {
                    view.isPressed = false
                    longPressFired = true
                }
            }
        }
    }

}
