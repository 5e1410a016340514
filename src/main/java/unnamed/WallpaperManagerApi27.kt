package unnamed

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import dralalio.launcher.core.MainViewModel

/**
 * From API 27 the system reports wallpaper colour changes itself (BroadcastObserver no longer
 * listens for the wallpaper broadcasts there), so the palette is reloaded when it does.
 */
@RequiresApi(27)
class WallpaperManagerApi27(mainViewModel: MainViewModel) : ColorAndWallpaperManager(mainViewModel),
    WallpaperManager.OnColorsChangedListener {

    init {
        // Registered on the main looper, so onWallpaperChanged runs on the main thread.
        wallpaperManager.addOnColorsChangedListener(this, Handler(Looper.getMainLooper()))
    }

    override fun onColorsChanged(colors: WallpaperColors?, which: Int) {
        // Lock-screen-only changes are ignored; only changes that include the system wallpaper
        // reload.
        if (which and WallpaperManager.FLAG_SYSTEM != 0) onWallpaperChanged()
    }

    override fun onWallpaperUpdated() {
        super.onWallpaperUpdated()
        // Runs after the base update, with its argument set to true.
        checkWallpaperUpdate(true)
    }

    override fun onDestroy() {
        // Unregistered so the wallpaper manager stops calling this after destruction.
        wallpaperManager.removeOnColorsChangedListener(this)
    }
}
