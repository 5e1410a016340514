/*
 * Drops the exception and hands null to the location callback.
 */
package dralalio.launcher.util

import android.location.Location
import com.google.android.gms.tasks.OnFailureListener

internal class LocationFailureListener(private val result: (Location?) -> Unit) : OnFailureListener {
    override fun onFailure(e: Exception) {
        result.invoke(null)
    }
}
