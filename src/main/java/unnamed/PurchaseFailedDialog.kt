/*
 * Fills a failure screen for a purchase whose verification reported an error, which it takes from
 * the PurchaseManager. populate does nothing when no verification error exists. Otherwise it picks
 * the title by whether the purchase reached PURCHASED, builds the message from the response code,
 * the exception message and a refund note, and makes the title, the message and both buttons
 * visible. Retry restarts verification; contact opens a mail with the error message, a fixed
 * string and the order id.
 */
package unnamed

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.IntentLauncher
import com.android.billingclient.api.Purchase

class PurchaseFailedDialog(activity: PurchaseProActivity, val purchaseModel: PurchaseManager) :
    StateHandler(activity) {

    public override fun populate() {
        val exception = purchaseModel.getVerificationError()
        exception ?: return

        // Any state other than PURCHASED counts as not completed, which also appends the refund
        // note below.
        val purchaseNotCompleted = exception.purchase.purchaseState != Purchase.PurchaseState.PURCHASED
        val titleId =
            if (purchaseNotCompleted) R.string.purchase_not_completed else R.string.purchase_failed
        val messageBuilder = StringBuilder()
        // Only response code 2 selects purchase_failed_time; every other code gets the
        // unknown-failure text.
        if ((exception.responseCode) == 2) {
            messageBuilder.append(activity.getString(R.string.purchase_failed_time))
        } else {
            messageBuilder.append(activity.getString(R.string.purchase_failed_unknown))
        }
        messageBuilder.append(' ')
        messageBuilder.append(activity.getString(R.string.purchase_failed_contact_developer))
            .apply { append("\n\n") }
            .append(exception.message)
        if (purchaseNotCompleted) {
            messageBuilder.apply { append("\n\n") }
                .append(activity.getString(R.string.purchase_not_completed_refund))
        }
        titleView.apply {
            visibility = View.VISIBLE
            text = activity.getString(titleId)
        }
        messageView.apply {
            visibility = View.VISIBLE
            text = messageBuilder
        }
        primaryButton.apply {
            visibility = View.VISIBLE
            text = activity.getText(R.string.purchase_failed_button_retry)
        }
        secondaryButton.apply {
            visibility = View.VISIBLE
            text = activity.getText(R.string.purchase_failed_button_contact)
        }

        primaryButton.setOnClickListener { purchaseModel.startPurchaseVerification() }
        secondaryButton
            .setOnClickListener {
                val subject = activity.getString(R.string.purchase_failed_error_mail_subject)
                val text = activity.getString(
                    R.string.purchase_failed_error_mail_text,
                    exception.message,
                    "0.11.11",
                    exception.purchase.orderId
                )
                IntentLauncher.sendMail(activity, subject, text)
            }
    }
}
