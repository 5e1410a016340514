/*
 * Tracks the launcher's color scheme and light or dark theme choices, and passes wallpaper actions
 * to the system WallpaperManager. On construction it registers itself with MainViewModel as a
 * disposable, reads the black-theme flag, sets the AppCompat default night mode and computes
 * isDarkText from preferences. checkWallpaperUpdate, called from onResume, loads a wallpaper
 * palette off the main thread. It stores the palette and the wallpaper's dark flags in shared
 * preferences, reapplies night mode or text mode only when a flag changed, then hands the palette
 * to updateColorScheme. The two dialogs write the user's mode choices to the same preferences and
 * apply them at once, and the theme getters pick style resources from useBlackAsDarkTheme and
 * isDarkText.
 */
package unnamed

import android.app.Activity
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.Rect
import android.os.IBinder
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.Toast
import androidx.annotation.ArrayRes
import androidx.annotation.CallSuper
import androidx.annotation.StyleRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityOptionsCompat
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.LauncherUtils2
import dralalio.launcher.util.SwitchCaseException
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import timber.log.Timber
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The class is open so that create can return WallpaperManagerApi27 in its place.
 */
open class ColorAndWallpaperManager(
  val mainViewModel: MainViewModel
) : MainViewModel.Disposable {
  private val context = mainViewModel.context
  private val sharedPreferences = mainViewModel.prefs

  /**
   * Starts from the scheme saved in preferences, or the default grey scheme when fromPreferences
   * returns null.
   */
  @get:JvmName("getColorScheme")
  var colorScheme: ColorScheme = ColorScheme.fromPreferences(sharedPreferences)
    ?: ColorScheme.defaultGrey(context)
    private set
  private var useBlackAsDarkTheme = true
  /**
   * colorSchemeLiveData holds the scheme on screen, which can differ from colorScheme while
   * showColorScheme shows another one.
   */
  val colorSchemeLiveData = MutableLiveData<ColorScheme>()
  private val colorSchemeEvents = MutableLiveData<ColorScheme>()
  val wallpaperManager: WallpaperManager = WallpaperManager.getInstance(context)
  var isDarkText = false
    private set

  init {
    mainViewModel.addDisposable(this)
    loadUseBlackTheme()
    applyBackgroundNightMode()
    loadTextMode()
  }

  companion object {
    @JvmStatic
    fun create(mainViewModel: MainViewModel): ColorAndWallpaperManager = when {
      LauncherUtils2.sdkAtLeast27 -> WallpaperManagerApi27(mainViewModel)
      else -> ColorAndWallpaperManager(mainViewModel)
    }

    @Suppress("DEPRECATION")
    private fun getScreenBounds(activity: HomeActivity): Rect {
      val outMetrics = DisplayMetrics()
      activity.windowManager.defaultDisplay.getMetrics(outMetrics)
      return Rect(0, 0, outMetrics.widthPixels, outMetrics.heightPixels)
    }

    fun isNightMode(localContext: Context): Boolean {
      // Masks uiMode to its night bits, so only UI_MODE_NIGHT_YES counts as night.
      val nightMode = localContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
      return nightMode == Configuration.UI_MODE_NIGHT_YES
    }
  }

  private val readWallpaperDarkBackground: Boolean
    get() = sharedPreferences.getBoolean("dralalio.launcher.key.WALLPAPER_DARK_BACKGROUND", false)

  private val readWallpaperDarkText: Boolean
    get() = sharedPreferences.getBoolean("dralalio.launcher.key.WALLPAPER_DARK_TEXT", false)

  /**
   * Returns -1 when no wallpaper id has been stored yet.
   */
  private fun readWallpaperId(): Int = sharedPreferences.getInt("dralalio.launcher.key.WALLPAPER_ID", -1)

  @Suppress("DEPRECATION")
  private val isWallpaperSettable: Boolean
    get() = if (LauncherUtils2.sdkAtLeast24) wallpaperManager.isSetWallpaperAllowed else true

  /**
   * Maps the stored mode to an AppCompat night mode: 0 follows the wallpaper (a dark wallpaper
   * forces night, otherwise the system setting on API 28+, else light), 1 is always light and 2 is
   * always dark. Any other stored value throws.
   */
  private fun applyBackgroundNightMode() {
    val nightMode = when (val mode = darkBackgroundMode) {
      0 -> when {
        readWallpaperDarkBackground -> AppCompatDelegate.MODE_NIGHT_YES
        LauncherUtils2.sdkAtLeast28 -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        else -> AppCompatDelegate.MODE_NIGHT_NO
      }
      1 -> AppCompatDelegate.MODE_NIGHT_NO
      2 -> AppCompatDelegate.MODE_NIGHT_YES
      else -> throw SwitchCaseException(mode)
    }
    AppCompatDelegate.setDefaultNightMode(nightMode)
  }

  private fun loadTextMode() {
    // Mode 0 takes the wallpaper's dark-text flag, 1 gives light text and 2 gives dark text.
    isDarkText = when (darkTextMode) {
      0 -> readWallpaperDarkText
      1 -> false
      2 -> true
      else -> throw SwitchCaseException(darkBackgroundMode)
    }
  }

  /**
   * The index must lie inside the array; for example a dialog position outside it throws.
   */
  fun getIntFromArray(index: Int, @ArrayRes arrayRes: Int): Int = context.resources.getIntArray(arrayRes)[index]

  fun getStringFromArray(
    value: Int,
    @ArrayRes stringArrayRes: Int,
    @ArrayRes valuesArrayRes: Int
  ): String? {
    // Finds the index of value in valuesArrayRes and reads the label at that same index in
    // stringArrayRes, then recycles the TypedArray.
    val array = context.resources.obtainTypedArray(stringArrayRes)
    val string = array.getString(indexOfValue(value, valuesArrayRes))
    array.recycle()
    return string
  }

  /**
   * Subclasses override this hook and must call super.
   */
  @CallSuper
  protected open fun onWallpaperUpdated() {}

  fun onWallpaperChanged() = onWallpaperUpdated()

  override fun onDestroy() {}

  fun showBackgroundThemeDialog(activity: Activity) {
    val mode = darkBackgroundMode
    val index = indexOfValue(mode, R.array.background_theme_mode_value)
    // Because waitForPositiveButton is false, a tap applies the choice at once, and nothing is
    // written unless the mode really changed.
    MaterialDialog(activity).show {
      title(R.string.pref_background_color_mode)
      if (LauncherUtils2.sdkAtLeast29) message(text = activity.getString(
        R.string.background_color_several_summary,
        activity.getString(R.string.background_color_several)
      ))
      listItemsSingleChoice(
        when {
          // The label arrays differ by SDK, but every position maps to its mode through
          // background_theme_mode_value.
          LauncherUtils2.sdkAtLeast29 -> R.array.background_theme_mode_string_q
          LauncherUtils2.sdkAtLeast28 -> R.array.background_theme_mode_string_p
          else -> R.array.background_theme_mode_string
        },
        initialSelection = index,
        waitForPositiveButton = false
      ) { _, position, _ ->
        val newMode = getIntFromArray(position, R.array.background_theme_mode_value)
        if (mode != newMode) {
          sharedPreferences.edit().putInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", newMode).apply()
          applyBackgroundNightMode()
        }
      }
    }
  }

  /**
   * Puts the wallpaper at x offset 0 and y offset 0.5; any failure is ignored.
   */
  fun resetWallpaperOffsets(windowToken: IBinder) {
    try {
      @Suppress("DEPRECATION")
      wallpaperManager.setWallpaperOffsets(windowToken, 0.0f, .5f)
    } catch (ignore: Exception) {}
  }

  fun sendTapCommand(windowToken: IBinder, point: Point) {
    wallpaperManager.sendWallpaperCommand(windowToken, WallpaperManager.COMMAND_TAP, point.x, point.y, 0, null)
  }

  fun openWallpaperPicker(homeActivity: HomeActivity) {
    if (!isWallpaperSettable) {
      Toast.makeText(context, R.string.msg_disabled_by_admin, Toast.LENGTH_SHORT).show()
      return
    }
    // The offset extra is 1 for right-to-left layouts and 0 otherwise.
    val intent = Intent(Intent.ACTION_SET_WALLPAPER)
      .putExtra("com.android.launcher3.WALLPAPER_OFFSET", if (LauncherUtils2.isRtl) 1 else 0)
    // The picker is limited to the configured package only when that name is non-empty and the
    // package is installed.
    context.getString(R.string.wallpaper_picker_package).let {
      if (TextUtils.isEmpty(it)) return@let
      if (LauncherUtils.isPackageInstalled(context, it)) {
        intent.setPackage(it)
      }
    }
    intent.sourceBounds = getScreenBounds(homeActivity)
    val opts = ActivityOptionsCompat.makeCustomAnimation(
      context,
      R.anim.slide_in_bottom,
      R.anim.slide_out_top
    ).toBundle()

    try {
      // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an Activity.
      context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), opts)
    } catch (e: ActivityNotFoundException) {
      try {
        // Falls back to a chooser with no package set; if that also fails, the user sees a toast
        // and the intent is logged.
        intent.setPackage(null)
          context.startActivity(
            Intent.createChooser(intent, context.getString(R.string.wallpaper_button_text)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            opts
          )
      } catch (e2: ActivityNotFoundException) {
        Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show()
        Timber.e("No activity found to handle %s", intent.toString())
      }
    }
  }

  fun showColorScheme(colorScheme: ColorScheme) {
    // Sets the value only when it differs, so observers are not notified again for the same
    // scheme.
    if (colorScheme != colorSchemeLiveData.value) colorSchemeLiveData.value = colorScheme
  }

  fun checkWallpaperUpdate(force: Boolean) {
    // Reads the last id before the coroutine starts, and loadPalette runs on
    // LauncherUtils.dispatcher; a null result ends the update with nothing stored.
    val lastWallpaperId = readWallpaperId()
    mainViewModel.launch {
      val data = withContext(LauncherUtils.dispatcher) {
        WallpaperPaletteProvider(mainViewModel, force, lastWallpaperId).loadPalette()
      } ?: return@launch
      with(sharedPreferences.edit()) {
        putInt("dralalio.launcher.key.WALLPAPER_ID", data.wallpaperId)
        data.colorPalette.saveTo(this)
        // Writes a flag and marks it changed only when it differs from the stored one, so night
        // mode and text mode are reapplied only when needed.
        val darkBackgroundChanged = if (readWallpaperDarkBackground != data.supportsDarkTheme) {
          putBoolean("dralalio.launcher.key.WALLPAPER_DARK_BACKGROUND", data.supportsDarkTheme)
          true
        } else false
        val darkTextChanged = if (readWallpaperDarkText != data.supportsDarkText) {
          putBoolean("dralalio.launcher.key.WALLPAPER_DARK_TEXT", data.supportsDarkText)
          true
        } else false
        // apply() runs before the reapply calls because applyBackgroundNightMode and loadTextMode
        // read these flags back from sharedPreferences.
        apply()
        if (darkBackgroundChanged) {
          applyBackgroundNightMode()
        }
        if (darkTextChanged) {
          loadTextMode()
          // homeState gets event 27 only when the wallpaper's dark-text flag changed.
          mainViewModel.homeState.postEvent(27)
        }
      }
      updateColorScheme(data.colorPalette)
    }
  }

  fun indexOfValue(value: Int, @ArrayRes array: Int): Int {
    // Linear search that returns the first matching index, or -1 if none; for example value 2 in
    // [0, 1, 2] gives 2.
    context.resources.getIntArray(array).forEachIndexed { index, i ->
      if (i == value) return index
    }
    return -1
  }

  fun showTextThemeDialog(activity: Activity) {
    val mode = darkTextMode
    val index = indexOfValue(mode, R.array.text_theme_mode_value)
    MaterialDialog(activity).show {
      title(R.string.pref_on_wallpaper_color_mode)
      listItemsSingleChoice(
        R.array.text_theme_mode_string,
        initialSelection = index,
        waitForPositiveButton = false
      ) { _, position, _ ->
        val wasDarkText = isDarkText
        val newMode = getIntFromArray(position, R.array.text_theme_mode_value)
        if (mode != newMode) {
          sharedPreferences.edit().putInt("dralalio.launcher.key.DARK_TEXT_MODE", newMode).apply()
          loadTextMode()
          // The event is posted only if the effective text color flipped; going from mode 0 with a
          // dark-text wallpaper to mode 2 keeps isDarkText true, so nothing is posted.
          if (wasDarkText != isDarkText) {
            mainViewModel.homeState.postEvent(27)
          }
        }
      }
    }
  }

  fun updateColorScheme(value: ColorScheme) {
    val currentValue = colorSchemeLiveData.value
    // The screen follows the new scheme only if it was showing the old colorScheme; if
    // showColorScheme had put a different scheme on screen, that scheme stays.
    val refresh = currentValue == colorScheme
    colorScheme = value
    colorSchemeEvents.value = value
    if (refresh) showColorScheme(value)
  }

  val detailsTheme: Int
    @StyleRes get() = if (useBlackAsDarkTheme) R.style.DetailsTheme_Black else R.style.DetailsTheme

  val launcherTheme: Int
    /**
     * Four styles cover each mix of black dark theme and dark text.
     */
    @StyleRes get() = if (useBlackAsDarkTheme) {
      if (isDarkText) R.style.LauncherThemeBlack_DarkText else R.style.LauncherThemeBlack
    } else if (isDarkText) R.style.LauncherTheme_DarkText else R.style.LauncherTheme

  val settingsTheme: Int
    @StyleRes get() = if (useBlackAsDarkTheme) R.style.SettingsTheme_Black else R.style.SettingsTheme

  /**
   * Both mode getters read preferences on each access and default to 0, the wallpaper-following
   * mode.
   */
  val darkTextMode
    get() = sharedPreferences.getInt("dralalio.launcher.key.DARK_TEXT_MODE", 0)

  val darkBackgroundMode
    get() = sharedPreferences.getInt("dralalio.launcher.key.DARK_BACKGROUND_MODE", 0)

  open fun onResume() {
    // A non-forced check on each resume picks up wallpaper changes.
    checkWallpaperUpdate(false)
  }

  fun suggestWallpaperDimensions() {
    // Runs on the shared executor; the real display size includes system bars, and a
    // SecurityException is reported instead of thrown.
    LauncherUtils2.executor.execute {
      val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      val display = Point()
      wm.defaultDisplay.getRealSize(display)
      try {
        wallpaperManager.suggestDesiredDimensions(display.x, display.y)
      } catch (e: SecurityException) {
        ErrorReporter.report(e)
      }
    }
  }

  /**
   * The theme getters see a changed preference only after this is called again.
   */
  fun loadUseBlackTheme() {
    useBlackAsDarkTheme = sharedPreferences.getBoolean("dralalio.launcher.key.USE_BLACK_AS_DARK_THEME", false)
  }
}
