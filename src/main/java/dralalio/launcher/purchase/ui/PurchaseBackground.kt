/*
 * Base for the purchase screens: the constructor inflates the layout and adds it to the activity's
 * root view straight away. onCreateSuspend waits for layout and then calls onStartSuspend, which
 * by default runs startAnimation. Subclasses finish their exit animations before calling super to
 * remove the layout.
 */
package dralalio.launcher.purchase.ui

import android.view.ViewGroup
import dralalio.launcher.util.awaitLayout

abstract class PurchaseBackground(val activity: PurchaseProActivity, layoutId: Int) {
    protected val container = activity.rootView
    protected val rootView = activity.layoutInflater.inflate(layoutId, container, false)!! as ViewGroup

    init {
        container.addView(rootView)
    }

    open suspend fun destroyAndWaitForAnimation() {
        container.removeView(rootView)
    }

    suspend fun onCreateSuspend() {
        rootView.awaitLayout()
        onStartSuspend()
    }

    open suspend fun onStartSuspend() {
        startAnimation()
    }

    protected open suspend fun startAnimation() {
    }

    open fun onResume() {
    }

    open fun onPause() {
    }
}
