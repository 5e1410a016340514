package unnamed

import android.content.res.ColorStateList
import android.view.View
import dralalio.launcher.core.MainViewModel
import java.util.Collections
import java.util.WeakHashMap

/**
 * Keeps registered tile views in the wallpaper's colour scheme: backgrounds take its primary
 * colour, tracked views (icon frames) its title text colour. Views are held weakly, so recycled
 * holders drop out on their own.
 */
class ThemeTracker(private val mainViewModel: MainViewModel) {
    /**
     * Weak keys let views that are no longer referenced drop out without an explicit untrack.
     */
    private val tracked = Collections.newSetFromMap(WeakHashMap<View, Boolean>())
    private val backgrounds = Collections.newSetFromMap(WeakHashMap<View, Boolean>())

    init {
        // Every registered view is recoloured whenever the scheme changes.
        mainViewModel.wallpaper.colorSchemeLiveData.observeForever { apply(it) }
    }

    fun track(view: View?) {
        if (view == null) return
        tracked.add(view)
        // Coloured now, so the view need not wait for the next scheme change.
        view.backgroundTintList = ColorStateList.valueOf(mainViewModel.wallpaper.colorScheme.primaryTitleTextColor)
    }

    fun trackBackground(view: View?) {
        if (view == null) return
        backgrounds.add(view)
        view.backgroundTintList = ColorStateList.valueOf(mainViewModel.wallpaper.colorScheme.primaryColor)
    }

    private fun apply(scheme: ColorScheme) {
        tracked.forEach { it.backgroundTintList = ColorStateList.valueOf(scheme.primaryTitleTextColor) }
        backgrounds.forEach { it.backgroundTintList = ColorStateList.valueOf(scheme.primaryColor) }
    }
}
