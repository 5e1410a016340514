/*
 * Shows the no-network state on the purchase screen. The icon and message are always made visible;
 * a button that opens internet settings is added only on SDK 29 and above.
 */
package unnamed

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.purchase.ui.PurchaseProActivity
import dralalio.launcher.util.LauncherUtils2

class NoNetworkErrorView(
    activity: PurchaseProActivity,
    private val internetManager: InternetManager
) : StateHandler(activity) {

    override fun populate() {
        iconView.visibility = View.VISIBLE
        messageView.run {
            visibility = View.VISIBLE
            text = activity.getText(R.string.error_no_network)
        }

        // Below SDK 29 the button is left as it was.
        if (LauncherUtils2.sdkAtLeast29) {
            buttonView.run {
                visibility = View.VISIBLE
                text = activity.getText(R.string.error_no_network_button)
                setOnClickListener {
                    internetManager.openInternetSettings()
                }
            }
        }
    }
}
