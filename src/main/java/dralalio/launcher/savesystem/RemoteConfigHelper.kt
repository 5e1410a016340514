/*
 * Sets up Firebase Remote Config with local defaults and later fetches and activates server
 * values. buildRemoteConfig initialises the Firebase app, applies settings and defaults and
 * returns the instance. fetchRemoteConfig works on mainViewModel.remoteConfig and activates the
 * fetched values only when the fetch succeeds.
 */
package dralalio.launcher.savesystem

import dralalio.launcher.core.MainViewModel
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import timber.log.Timber

object RemoteConfigHelper {
  /**
   * Because this is false, fetchRemoteConfig uses the 12-hour cache expiry.
   */
  private val developerModeEnabled = false

  fun buildRemoteConfig(mainViewModel: MainViewModel): FirebaseRemoteConfig {
    val firebaseDefaults = hashMapOf<String, Any>()
    firebaseDefaults["min_version"] = 0L
    firebaseDefaults["blacklisted_versions"] = ""
    firebaseDefaults["external_download_link"] =
        "https://github.com/example-org/example-issues/releases"
    firebaseDefaults["sku_iap"] =
        "1.iap.pro.lifetime"
    firebaseDefaults["sku_sub"] =
        "3.sub.pro.yearly"

    // The default FirebaseApp is initialised before FirebaseRemoteConfig.getInstance(), which
    // needs it.
    FirebaseApp.initializeApp(mainViewModel.context)
    val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
    val firebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
        .setDeveloperModeEnabled(developerModeEnabled)
        .build()
    firebaseRemoteConfig.configSettings = firebaseRemoteConfigSettings
    // These defaults answer lookups for each key until fetched values have been activated.
    firebaseRemoteConfig.setDefaults(firebaseDefaults)
    return firebaseRemoteConfig
  }

  fun fetchRemoteConfig(mainViewModel: MainViewModel) {
    val firebaseRemoteConfig = mainViewModel.remoteConfig

    // Cache expiration: fetch every time in developer mode, otherwise every 12 hours
    firebaseRemoteConfig.fetch(
        if (firebaseRemoteConfig.info.configSettings.isDeveloperModeEnabled) {
          // Zero seconds makes any cached values count as expired, so every call goes to the
          // server.
          0L
        } else {
          /*seconds*/
          12L * 60L * 60L
        })
        .addOnCompleteListener { t ->
          if (t.isSuccessful) {
            // Fetched values only take effect once they are activated here.
            firebaseRemoteConfig.activateFetched()
          } else {
            Timber.w("Fetch failed")
            //Unsuccessful, just use previous settings
          }
        }
  }
}
