/*
 * Builds a color palette from the current system wallpaper and reports whether the wallpaper suits
 * dark text and a dark theme. loadPalette first returns early when the wallpaper id is unchanged.
 * It then takes the primary color from WallpaperColors on SDK 27 and above. Failing that, it uses
 * WallpaperColorsCompat on the MuzeiContract artwork, a live-wallpaper thumbnail or the static
 * drawable. The color is made opaque and turned into a ColorScheme; a missing color or an
 * incomplete scheme gives null.
 */
package unnamed

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.LauncherUtils2
import dralalio.launcher.util.logThrowable

class WallpaperPaletteProvider(
    private val mainViewModel: MainViewModel,
    private val forceRefresh: Boolean,
    private val lastWallpaperId: Int
) {

    fun loadPalette(): WallpaperPaletteResult? {
        val wallpaperManager = mainViewModel.wallpaper.wallpaperManager
        val context = mainViewModel.context
        var wallpaperId = -1
        if (LauncherUtils2.sdkAtLeast24) {
            wallpaperId = wallpaperManager.getWallpaperId(WallpaperManager.FLAG_SYSTEM)
        }
        // Returns null when not forced and the id equals lastWallpaperId. The -1 default kept
        // below SDK 24 never takes this shortcut.
        if (!forceRefresh && wallpaperId != -1) {
            if (lastWallpaperId == wallpaperId) {
                return null
            }
        }

        var primaryColor: Int?
        var colorHints = 0

        if (LauncherUtils2.sdkAtLeast27) {
            val wallpaperColors = wallpaperManager.getWallpaperColors(WallpaperManager.FLAG_SYSTEM)
            primaryColor = wallpaperColors?.primaryColor?.toArgb()
            if (wallpaperColors != null) {
                try {
                    // getColorHints is reached through reflection. If the call throws, colorHints
                    // stays 0, so both dark flags in the result come out false.
                    colorHints = WallpaperColors::class.java.getDeclaredMethod("getColorHints")
                        .invoke(wallpaperColors) as Int
                } catch (e: Exception) {
                    e.logThrowable("getColorHints not available")
                }
            }
        } else {
            primaryColor = null
        }

        if (primaryColor == null) {
            var drawable: Drawable? = null
            val wallpaperInfo = wallpaperManager.wallpaperInfo
            if (wallpaperInfo != null) {
                // For this live wallpaper the color comes from the MuzeiContract artwork bitmap.
                // If fetching it throws or returns null, the method returns null rather than
                // trying the static drawable.
                if (wallpaperInfo.packageName == "net.nurik.roman.muzei") {
                    val bitmap: Bitmap? = try {
                        com.google.android.apps.muzei.api.MuzeiContract.Artwork.getCurrentArtworkBitmap(mainViewModel.context)
                    } catch (t: Throwable) {
                        null
                    }
                    if (bitmap == null) {
                        return null
                    }
                    val colorInfo = WallpaperColorsCompat.fromBitmap(bitmap)
                    primaryColor = colorInfo.primaryColor
                    colorHints = colorInfo.colorHints
                } else {
                    drawable = wallpaperInfo.loadThumbnail(context.packageManager)
                }
            }

            // The static drawable is used only when neither a thumbnail nor a color was found; if
            // reading it throws, drawable stays null.
            if (drawable == null && primaryColor == null) {
                try {
                    drawable = wallpaperManager.drawable
                } catch (e2: Exception) {
                }
            }

            if (drawable != null) {
                // A BitmapDrawable with a recycled bitmap is skipped. primaryColor then stays null
                // and the method returns null.
                if (!(drawable is BitmapDrawable && drawable.bitmap.isRecycled)) {
                    val colorInfo = WallpaperColorsCompat.fromDrawable(drawable)
                    primaryColor = colorInfo.primaryColor
                    colorHints = colorInfo.colorHints
                }
            }
        }

        if (primaryColor != null) {
            // A color of 0 counts as no color.
            primaryColor = if (primaryColor == 0) null else primaryColor
            if (primaryColor != null) {
                var color = primaryColor!!
                // Alpha is forced to 255. Example: 0x80FF0000 becomes 0xFFFF0000 before the scheme
                // is built.
                if (Color.alpha(color) != 255) {
                    color = androidx.core.graphics.ColorUtils.setAlphaComponent(color, 255)
                }
                val colorPalette = ColorScheme.fromWallpaperColor(mainViewModel, color)
                if (!colorPalette.isComplete()) {
                    return null
                }

                // Each flag is true only when its hint bit is set in colorHints.
                val supportsDarkTheme = colorHints and WallpaperColorsCompat.HINT_SUPPORTS_DARK_THEME != 0
                return WallpaperPaletteResult(
                    wallpaperId = wallpaperId,
                    colorPalette = colorPalette,
                    supportsDarkText = colorHints and WallpaperColorsCompat.HINT_SUPPORTS_DARK_TEXT != 0,
                    supportsDarkTheme = supportsDarkTheme
                )
            }
        }
        return null
    }

    /**
     * wallpaperId is the id read at the start of loadPalette, which stays -1 below SDK 24.
     */
    class WallpaperPaletteResult(
        val wallpaperId: Int,
        val colorPalette: ColorScheme,
        val supportsDarkText: Boolean,
        val supportsDarkTheme: Boolean
    )

    companion object
}
