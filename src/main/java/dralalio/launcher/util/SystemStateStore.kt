/*
 * Detects whether the device's locales, screen density or SDK level differ from the last recorded
 * ones. It builds one joined string and compares it with the copy kept in the view model's shared
 * preferences. The string is built once at construction, so saveState always writes the values
 * seen at that moment.
 */
package dralalio.launcher.util

import android.os.Build
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.LauncherUtils2.sdkAtLeast24
import java.util.Locale

class SystemStateStore(private val mainViewModel: MainViewModel) {

  // Locales, screen density (icons are stored at it) and SDK level, joined with '-'
  private val systemState = "${if (sdkAtLeast24) mainViewModel.context.resources.configuration.locales.toLanguageTags() else Locale.getDefault().toString()}-${mainViewModel.context.resources.configuration.densityDpi}-${Build.VERSION.SDK_INT}-1"

  /**
   * A stored value that was never written reads as null, so the first run always counts as
   * changed.
   */
  fun isStateChanged() = (systemState != mainViewModel.prefs.getString(KEY_SYSTEM_STATE, null))

  fun saveState() {
    if (!isStateChanged()) return
    mainViewModel.prefs.edit().putString(KEY_SYSTEM_STATE, systemState).apply()
  }

  companion object {
    private const val KEY_SYSTEM_STATE = "dralalio.launcher.key.SYSTEM_STATE"
  }
}
