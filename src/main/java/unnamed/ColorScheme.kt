/*
 * Holds the colors derived from the wallpaper: a primary color, title and body text colors, a
 * primary variant meant to sit under white text, and whether text is light. Schemes come from
 * three sources: fixed resource colors, a wallpaper color run through contrast checks, or
 * SharedPreferences. saveTo writes the same five keys that fromPreferences reads. A value of 0 in
 * any of the four colors counts as missing, so isComplete and fromPreferences agree on what a
 * usable scheme is.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.imported.color.ContrastColors
import dralalio.launcher.util.LauncherUtils2

/**
 * The constructor is private, so instances only come from the companion factories.
 */
class ColorScheme private constructor(
    @ColorInt val primaryColor: Int,
    @ColorInt val primaryTitleTextColor: Int,
    @ColorInt val primaryBodyTextColor: Int,
    @ColorInt private val primaryColorUnderneathWhiteText: Int,
    private val primaryTextColorLight: Boolean
) {

    fun saveTo(editor: SharedPreferences.Editor) {
        editor
            .putInt("dralalio.launcher.key.WALLPAPER_PRIMARY_COLOR", primaryColor)
            .putInt("dralalio.launcher.key.WALLPAPER_PRIMARY_TITLE_TEXT_COLOR", primaryTitleTextColor)
            .putInt("dralalio.launcher.key.WALLPAPER_PRIMARY_BODY_TEXT_COLOR", primaryBodyTextColor)
            .putInt(
                "dralalio.launcher.key.WALLPAPER_PRIMARY_COLOR_UNDERNEATH_WHITE_TEXT",
                primaryColorUnderneathWhiteText
            )
            .putBoolean("dralalio.launcher.key.WALLPAPER_IS_PRIMARY_TEXT_COLOR_LIGHT", primaryTextColorLight)
    }

    /**
     * A color int of 0, which is fully transparent black, is treated as unset, so a scheme holding
     * that color reports incomplete.
     */
    fun isComplete(): Boolean {
        return primaryColor != 0 && primaryTitleTextColor != 0 &&
                primaryBodyTextColor != 0 && primaryColorUnderneathWhiteText != 0
    }

    companion object {
        // Colors of the blacklist
        fun defaultBlacklist(context: Context): ColorScheme {
            val primaryColor = ContextCompat.getColor(context, R.color.blacklist_color_primary)
            val titleBodyTextColor = ContextCompat.getColor(context, R.color.blacklist_color_primary_text)
            // The blacklist scheme uses one text color for both title and body, reuses the primary
            // as the color under white text, and marks text as dark.
            return ColorScheme(
                primaryColor,
                titleBodyTextColor,
                titleBodyTextColor,
                primaryColor,
                false
            )
        }

        fun defaultLight(context: Context): ColorScheme {
            return ColorScheme(
                ContextCompat.getColor(context, R.color.background_light),
                ContextCompat.getColor(context, R.color.on_background_light),
                ContextCompat.getColor(context, R.color.on_background_light),
                ContextCompat.getColor(context, R.color.grey_600),
                true
            )
        }

        fun defaultGrey(context: Context): ColorScheme {
            return ColorScheme(
                ContextCompat.getColor(context, R.color.grey_100),
                ContextCompat.getColor(context, R.color.grey_600),
                ContextCompat.getColor(context, R.color.grey_900),
                ContextCompat.getColor(context, R.color.grey_100),
                true
            )
        }

        fun fromWallpaperColor(mainViewModel: MainViewModel, @ColorInt wallpaperColor: Int)
            : ColorScheme {
            // ContrastTextColor supplies the title color, the body color and the light-text flag
            // for this wallpaper color.
            val textColors = ContrastTextColor(wallpaperColor)
            // A replacement color is only derived when text is dark and either the SDK is below 23
            // or the dark system-bar icon color has a contrast ratio under 4.5 against the
            // wallpaper. For example, with light text the test stops at its first part and the
            // wallpaper color is used as is. Below 23 with dark text, the contrast check is
            // skipped and the replacement is derived.
            val primaryUnderneathWhiteText =
                if (!textColors.isLightText && (!LauncherUtils2.sdkAtLeast23 ||
                            ColorUtils.calculateContrast(
                                ContextCompat.getColor(
                                    mainViewModel.context,
                                    R.color.light_system_bar_dark_icon_color
                                ),
                                wallpaperColor
                            ) < 4.5f
                            )
                ) {
                ContrastColors.findContrastColor(
                    wallpaperColor,
                    Color.WHITE,
                    false,
                    4.5f
                )
            } else {
                wallpaperColor
            }
            return ColorScheme(
                wallpaperColor,
                textColors.primaryColor,
                textColors.secondaryColor,
                primaryUnderneathWhiteText,
                textColors.isLightText
            )
        }

        /**
         * Returns null rather than a partial scheme when any of the four colors reads 0, which is
         * also the default for a missing key; the boolean is not checked.
         */
        fun fromPreferences(sharedPreferences: SharedPreferences): ColorScheme? {
            val primaryColor =
                sharedPreferences.getInt("dralalio.launcher.key.WALLPAPER_PRIMARY_COLOR", 0)
            val primaryTitleTextColor =
                sharedPreferences.getInt("dralalio.launcher.key.WALLPAPER_PRIMARY_TITLE_TEXT_COLOR", 0)
            val primaryBodyTextColor =
                sharedPreferences.getInt("dralalio.launcher.key.WALLPAPER_PRIMARY_BODY_TEXT_COLOR", 0)
            val primaryColorUnderneathWhiteText =
                sharedPreferences.getInt("dralalio.launcher.key.WALLPAPER_PRIMARY_COLOR_UNDERNEATH_WHITE_TEXT", 0)
            val primaryTextColorLight =
                sharedPreferences.getBoolean("dralalio.launcher.key.WALLPAPER_IS_PRIMARY_TEXT_COLOR_LIGHT", false)
            return if (primaryColor != 0 && primaryTitleTextColor != 0 &&
                primaryBodyTextColor != 0 && primaryColorUnderneathWhiteText != 0
            ) {
                ColorScheme(
                    primaryColor, primaryTitleTextColor,
                    primaryBodyTextColor, primaryColorUnderneathWhiteText, primaryTextColorLight
                )
            } else {
                null
            }
        }
    }
}
