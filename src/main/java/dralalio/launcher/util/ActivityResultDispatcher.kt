/*
 * Bundles location permission, last-known location and location-settings helpers with the result
 * callbacks an activity forwards. requestLocationPermission uses request code 5400, which
 * onRequestPermissionsResult matches to refresh the weather widget with the grant outcome.
 * onActivityResult answers code 5403 by asking that widget for the device location.
 * requestLastLocation funnels both outcomes of the fused provider's task into one callback.
 */
package dralalio.launcher.util

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import dralalio.launcher.core.MainViewModel
import com.google.android.gms.location.LocationServices
import unnamed.ErrorReporter

object ActivityResultDispatcher {
    private fun getLocationManager(context: Context): LocationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun requestLocationPermission(activity: Activity) {
        ActivityCompat.requestPermissions(activity, arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION
        ), 5400)
    }

    fun requestLastLocation(activity: Activity, result: (Location?) -> Unit) {
        val locationProvider = LocationServices.getFusedLocationProviderClient(activity)
        val task = locationProvider.lastLocation
        // A failed task and a missing location both reach result as null, so callers cannot tell
        // them apart.
        task.addOnSuccessListener(LocationSuccessListener(result))
        task.addOnFailureListener(LocationFailureListener(result))
    }

    fun onRequestPermissionsResult(
        activity: Activity,
        mainViewModel: MainViewModel,
        requestCode: Int,
        grantResults: IntArray
    ): Boolean {
        if (requestCode == 5400) {
            // An empty grantResults counts as denied; only the first entry is read because a
            // single permission is requested.
            val hasPermission = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            // Refreshes only when weather is enabled and a weather widget exists.
            if (mainViewModel.settings.getWeather().isEnabled()) {
                mainViewModel.widgetRouter.weatherWidget?.refreshWeather(activity, hasPermission)
            }
        }
        // Returns true for every request code, not only 5400.
        return true
    }

    fun isGpsEnabled(context: Context): Boolean =
        getLocationManager(context).isProviderEnabled(LocationManager.GPS_PROVIDER)

    fun onActivityResult(
        mainViewModel: MainViewModel,
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean = when (requestCode) {
        // The result code and data are not examined.
        5403 -> {
            mainViewModel.widgetRouter.weatherWidget?.requestDeviceLocation(activity)
            true
        }
        else -> false
    }

    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    fun openLocationSettings(context: Context) {
        try {
            context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME
            ))
        } catch (t: ActivityNotFoundException) {
            // A missing settings screen is reported and shown to the user instead of propagating.
            ErrorReporter.report(t)
            ErrorReporter.showActivityNotFound(context)
        }
    }
}
