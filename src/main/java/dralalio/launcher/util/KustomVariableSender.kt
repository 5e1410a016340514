/*
 * Broadcasts the launcher's screen state as the "screen" variable to the Kustom SEND_VAR action.
 */
package dralalio.launcher.util

import android.content.Context
import android.content.Intent

object KustomVariableSender {
    /**
     * A single shared Intent; each call overwrites its value extra before broadcasting.
     */
    private val shareIntent = Intent("org.kustom.action.SEND_VAR")
        .putExtra("org.kustom.action.EXT_NAME", "niagara-launcher")
        .putExtra("org.kustom.action.VAR_NAME", "screen")

    @JvmStatic
    fun sendVariable(context: Context, type: Int?) {
        context.sendBroadcast(
            shareIntent.putExtra(
                "org.kustom.action.VAR_VALUE", when {
                    // Null maps to -1, types 0 and 1 pass through, and any other type becomes 2.
                    type == null -> -1
                    type == 0 -> 0
                    type == 1 -> 1
                    else -> 2
                }
            )
        )
    }
}
