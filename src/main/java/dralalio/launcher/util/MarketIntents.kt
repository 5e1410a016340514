package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Intents that open an app's page in a store app.
 */
object MarketIntents {
    fun createMarketIntent(context: Context, packageName: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
}
