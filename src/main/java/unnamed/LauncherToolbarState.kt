/*
 * Holds the toolbar's observable state and refreshes it from the bound screen. bindScreen pushes
 * the screen's color scheme, title, FAB icon, header flag and scroll flag into LiveData, writing
 * each only when it differs, so observers fire on real changes. The published FAB icon is the
 * screen's icon unless suppression is on, tinted with the current scheme's primary body text
 * color.
 */
package unnamed

import android.content.Context
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.TintedDrawable
import com.google.android.material.floatingactionbutton.FloatingActionButton

class LauncherToolbarState(context: Context, colorAndWpManager: ColorAndWallpaperManager) {
    private val colorWpManager = colorAndWpManager

    val toolbarText = MutableLiveData<CharSequence>()
    val fabIcon = MutableLiveData<TintedDrawable?>()
    val primaryVisible = MutableLiveData<Boolean>()
    val secondaryVisible = MutableLiveData<Boolean>()

    val hasFabIcon: Boolean
        get() = fabIcon.value != null

    val hasToolbarText: Boolean
        get() = toolbarText.value != null

    /**
     * The list is clipped below the toolbar's margin while the toolbar shows.
     */
    fun clipsScrollView() = hasToolbarText

    private var suppressed = false

    private var screenFabIcon: TintedDrawable? = null

    private fun updateColorTheme() {
        // Suppression hides the icon without forgetting it, so setSuppressed(false) brings it
        // back.
        val theme = screenFabIcon?.let { if (!suppressed) it else null}
        if (fabIcon.value != theme) {
            // Tinting happens only when a scheme is loaded; a null icon is published untinted.
            colorWpManager.colorSchemeLiveData.value?.apply {
                theme?.setTint(primaryBodyTextColor)
            }
            fabIcon.value = theme
        }
    }

    fun applyFabColor(fab: FloatingActionButton, color: Int, tint: Int) {
        // Tints the current icon in place without republishing fabIcon.
        fabIcon.value?.apply { setTint(color) }
        LauncherUtils.setViewTint(tint, fab)
    }

    fun setSuppressed(suppressed: Boolean) {
        this.suppressed = suppressed
        updateColorTheme()
    }

    fun bindScreen(launcherScreen: ScreenBase) {
        val scheme = launcherScreen.actionBar
        // A screen without its own actionBar falls back to the manager's default colorScheme.
        colorWpManager.showColorScheme(scheme ?: colorWpManager.colorScheme)

        (launcherScreen.title).also {
            if (toolbarText.value != it) {
                Log.debug("updated toolbar text")
                toolbarText.value = it
            }
        }

        // Stored before updateColorTheme, which reads it.
        screenFabIcon = launcherScreen.gridSpec
        updateColorTheme()

        launcherScreen.hasHeader().also {
            if (primaryVisible.value != it) {
                primaryVisible.value = it
            }
        }

        launcherScreen.isScrollable.also {
            if (secondaryVisible.value != it) {
                secondaryVisible.value = it
            }
        }
    }
}
