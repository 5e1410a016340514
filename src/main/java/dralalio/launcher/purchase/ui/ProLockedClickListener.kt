/*
 * Click handler for the locked screen's article that opens a fixed web page through
 * LauncherUtils.openUrlFromView, passing in the clicked view.
 */
package dralalio.launcher.purchase.ui

import android.view.View
import dralalio.launcher.util.LauncherUtils

internal class ProLockedClickListener(private val activity: PurchaseProActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        LauncherUtils.openUrlFromView(
            activity,
            "https://blog.example/announcing-pro-version",
            view
        )
    }
}
