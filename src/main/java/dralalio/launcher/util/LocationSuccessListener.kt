/*
 * Passes the location, which may itself be null, unchanged to the callback.
 */
package dralalio.launcher.util

import android.location.Location
import com.google.android.gms.tasks.OnSuccessListener

internal class LocationSuccessListener(private val result: (Location?) -> Unit) : OnSuccessListener<Location?> {
    override fun onSuccess(location: Location?) {
        result.invoke(location)
    }
}
