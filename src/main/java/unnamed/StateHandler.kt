package unnamed

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.awaitLayout
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A bottom sheet of the purchase screen for one [PurchaseHelper.PurchaseState]: [populate] fills its
 * views, [show] slides it in over the background, [suspendStop] slides it out and removes it.
 */
abstract class StateHandler(
    val activity: PurchaseProActivity,
    layoutId: Int = R.layout.purchase_sheet_default
) {
    private val container = activity.rootView
    /**
     * Inflated against the container so its layout params resolve, but not attached; show adds it.
     */
    protected val rootView: View = activity.layoutInflater.inflate(layoutId, container, false)
    /**
     * Each view is looked up on first use, so a subclass only touches the views its layout needs.
     */
    protected val iconView: ImageView by lazy { rootView.findViewById<ImageView>(R.id.icon_view) }
    protected val titleView: TextView by lazy { rootView.findViewById<TextView>(R.id.title_view) }
    protected val messageView: TextView by lazy { rootView.findViewById<TextView>(R.id.message_view) }
    protected val textView: TextView by lazy { rootView.findViewById<TextView>(R.id.text_view) }
    protected val summaryView: TextView by lazy { rootView.findViewById<TextView>(R.id.summary_view) }
    protected val buttonView: Button by lazy { rootView.findViewById<Button>(R.id.button_view) }
    protected val primaryButton: Button by lazy { rootView.findViewById<Button>(R.id.primary_button) }
    protected val secondaryButton: Button by lazy { rootView.findViewById<Button>(R.id.secondary_button) }

    protected open fun populate() {}

    suspend fun show() {
        // Two state changes may both ask the newest sheet to show; it is added once.
        if (rootView.parent != null) return
        // Filled before it is added, so the first layout measures the real content for the
        // wrap-content height.
        populate()
        // Full width, only as tall as its content, pinned to the bottom of the container.
        container.addView(rootView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // The height is zero until layout has run, and the start offset below needs it.
        rootView.awaitLayout()
        // Starts exactly its own height down, fully below the bottom edge, then slides up to rest.
        rootView.translationY = rootView.height.toFloat()
        slideTo(0f)
    }

    suspend fun suspendStop() {
        // A sheet replaced before it was shown has nothing to slide out.
        if (rootView.parent == null) return
        // Slides down by its own height first, so the sheet leaves the screen before it is
        // removed.
        slideTo(rootView.height.toFloat())
        container.removeView(rootView)
    }

    /**
     * Suspends the caller until the 250 ms animation's end action runs.
     */
    private suspend fun slideTo(y: Float) = suspendCancellableCoroutine<Unit> { continuation ->
        rootView.animate().translationY(y).setDuration(250).withEndAction { continuation.resume(Unit) }.start()
    }
}
