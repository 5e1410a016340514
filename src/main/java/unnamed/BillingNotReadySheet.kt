package unnamed

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity

/** [StateHandler] while the billing client has not connected to the store. */
class BillingNotReadySheet(activity: PurchaseProActivity) : StateHandler(activity) {
    /**
     * Only the icon and message are made visible; other views keep the visibility they had.
     */
    override fun populate() {
        iconView.visibility = View.VISIBLE
        messageView.visibility = View.VISIBLE
        messageView.text = activity.getText(R.string.error_billing_not_ready)
    }
}
