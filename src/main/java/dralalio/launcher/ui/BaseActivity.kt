/*
 * Keeps the window in an immersive fullscreen layout and slides a top scrim in step with the
 * status bar. onCreate registers the activity as the decor view's visibility listener and forces
 * the starting flags. Each later visibility change either schedules a re-hide two seconds out or
 * cancels one, then animates the scrim. Every flag write goes through applyUiVisibility, whose
 * guard relies on systemUiHidden mirroring the last reported visibility.
 */
package dralalio.launcher.ui

import android.os.Bundle
import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import dralalio.launcher.R
import dralalio.launcher.imported.GradientDrawables
import dralalio.launcher.util.AnimationUtil
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.AttrUtils
import dralalio.launcher.util.LauncherUtils2.sdkAtLeast23
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class BaseActivity : ScopedActivity(), View.OnSystemUiVisibilityChangeListener {
    private var hideJob: Job? = null
    private var scrim: View? = null

    /**
     * Set only by initScrim; while true the scrim keeps its existing background and is never
     * animated.
     */
    private var wallpaperDark = false

    /**
     * Extra flags a subclass adds to every write, on top of the immersive and layout flags.
     */
    open val systemUiFlags = 0
    /**
     * True when the last reported visibility lacked SYSTEM_UI_FLAG_FULLSCREEN, that is while the
     * bar is shown; false until the first callback.
     */
    private var systemUiHidden = false
    private var immersive = true

    private fun cancelHideJob() {
        hideJob?.cancel()
    }

    private fun applyUiVisibility(hide: Boolean, force: Boolean) {
        // Writes only when the request differs from the bar's state: hide while the bar is shown,
        // or show while the fullscreen flag is set; force skips this check.
        if (systemUiHidden == hide || force) {
            // Starts from the current flags so flags set elsewhere survive, and keeps content laid
            // out under the bar either way.
            var flags = window.decorView.systemUiVisibility
            flags = flags or
                    View.SYSTEM_UI_FLAG_IMMERSIVE or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    systemUiFlags
            flags = if (hide) {
                flags or View.SYSTEM_UI_FLAG_FULLSCREEN
            } else {
                flags and View.SYSTEM_UI_FLAG_FULLSCREEN.inv()
            }

            window.decorView.systemUiVisibility = flags
        }
    }

    private fun hideSystemUISoon() {
        cancelHideJob()
        hideJob = launch {
            delay(2000)
            // Rechecked because immersive mode may have been turned off during the delay.
            if (isImmersiveMode()) {
                applyUiVisibility(hide = true, force = false)
            }
            hideJob = null
        }
    }

    fun setImmersiveMode(immersive: Boolean) {
        if (this.immersive == immersive) {
            return
        }
        this.immersive = immersive
        if (!immersive) {
            cancelHideJob()
        }
        // The guard makes this a no-op when the bar is already in the requested state.
        applyUiVisibility(hide = immersive, force = false)
    }

    fun updateSystemUi(hide: Boolean, force: Boolean) {
        if (!immersive) {
            return
        }
        applyUiVisibility(hide, force)
    }

    fun isImmersiveMode(): Boolean {
        return immersive
    }

    fun initScrim(scrim: View) {
        this.scrim = scrim
        wallpaperDark = sdkAtLeast23 && AttrUtils.getBooleanAttr(this, R.attr.isOnWallpaperDark)
        if (sdkAtLeast23) {
            LauncherUtils.setLightStatusBar(wallpaperDark, this)
        }
        if (!wallpaperDark) {
            scrim.background = GradientDrawables.createGradientDrawable(
                ContextCompat.getColor(this, R.color.scrim_top),
                8,
                Gravity.TOP
            )
        }
        scrim.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.setOnSystemUiVisibilityChangeListener(this)
        // Forced because systemUiHidden still holds its initial value here.
        applyUiVisibility(hide = immersive, force = true)
    }

    override fun onSystemUiVisibilityChange(visibility: Int) {
        systemUiHidden = visibility and View.SYSTEM_UI_FLAG_FULLSCREEN != View.SYSTEM_UI_FLAG_FULLSCREEN
        if (immersive) {
            if (systemUiHidden) {
                hideSystemUISoon()
            } else {
                // Cancel any pending hide job.
                cancelHideJob()
            }
        } else if (!systemUiHidden) {
            applyUiVisibility(hide = false, force = false)
        }
        // The scrim moves to y = 0 while the bar is shown and up by its own height while it is
        // hidden.
        if (!wallpaperDark) {
            scrim?.run {
                val anim = animate()
                    .setDuration(800)
                if (systemUiHidden) {
                    anim
                        .setInterpolator(AnimationUtil.showInterpolator)
                        .y(0f)
                } else {
                    anim
                        .setInterpolator(AnimationUtil.hideInterpolator)
                        .y(-height.toFloat())
                }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (immersive) {
            if (hasFocus) {
                // Regaining focus hides at once rather than after the delay; losing focus drops
                // any pending hide.
                applyUiVisibility(hide = true, force = false)
            } else {
                cancelHideJob()
            }
        }
    }
}
