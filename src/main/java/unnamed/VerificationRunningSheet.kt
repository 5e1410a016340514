/*
 * Fills the purchase sheet's message view with the verification-running text and shows it.
 */
package unnamed

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity

/** [StateHandler] while a purchase is being verified. */
class VerificationRunningSheet(activity: PurchaseProActivity) : StateHandler(activity) {
    override fun populate() {
        // populate touches only the message view.
        messageView.visibility = View.VISIBLE
        messageView.text = activity.getText(R.string.purchase_verification_running)
    }
}
