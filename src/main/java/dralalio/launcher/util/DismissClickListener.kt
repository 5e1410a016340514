/*
 * Calls its function only while the DismissView still reports tracking, so drags past the slop are
 * ignored.
 */
package dralalio.launcher.util

import android.view.View

internal class DismissClickListener(
    private val listener: () -> Unit,
    private val dismissView: DismissView
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (dismissView.isTracking()) {
            listener.invoke()
        }
    }
}
