package dralalio.launcher

import android.app.WallpaperColors
import android.app.WallpaperInfo
import android.app.WallpaperManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Test shadow of WallpaperManager, in place of Robolectric 4.18.1's ShadowWallpaperManager, whose
 * members name android.app.wallpaper.WallpaperDescription (API 36) that the SDK 35 android-all jar
 * lacks, so WallpaperManager could not even be initialised. It answers the calls the launcher
 * makes as a device with no wallpaper set (registered in robolectric.properties).
 */
@Implements(WallpaperManager::class)
open class WallpaperManagerShadow {
    /**
     * Answers as a device on which no wallpaper has been set.
     */
    @Implementation
    open fun getWallpaperId(which: Int) = -1

    /**
     * No colours, no live wallpaper info and no drawable, so callers always take their null path.
     */
    @Implementation
    open fun getWallpaperColors(which: Int): WallpaperColors? = null

    @Implementation
    open fun getWallpaperInfo(): WallpaperInfo? = null

    @Implementation
    open fun getDrawable(): Drawable? = null

    /**
     * Setting a wallpaper is reported as allowed, though nothing is stored.
     */
    @Implementation
    fun isSetWallpaperAllowed() = true

    /**
     * The offset, command, dimension and listener calls are accepted and dropped, so no colour
     * change is ever reported.
     */
    @Implementation
    fun setWallpaperOffsets(windowToken: IBinder, xOffset: Float, yOffset: Float) {}

    @Implementation
    fun sendWallpaperCommand(windowToken: IBinder, action: String, x: Int, y: Int, z: Int, extras: Bundle?) {}

    @Implementation
    fun suggestDesiredDimensions(minimumWidth: Int, minimumHeight: Int) {}

    @Implementation
    fun addOnColorsChangedListener(listener: WallpaperManager.OnColorsChangedListener, handler: Handler?) {}

    @Implementation
    fun removeOnColorsChangedListener(listener: WallpaperManager.OnColorsChangedListener) {}
}
