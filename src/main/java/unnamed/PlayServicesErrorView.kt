/*
 * A purchase-screen state that makes its text view visible and shows the error message for missing
 * Play services.
 */
package unnamed

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity

class PlayServicesErrorView(activity: PurchaseProActivity) :
    StateHandler(
        activity,
    ) {

    override fun populate() {
        textView.apply {
            visibility = View.VISIBLE
            text = activity.getText(R.string.error_no_play_services)
        }
    }
}
