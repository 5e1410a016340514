package dralalio.launcher.util

import android.view.animation.Animation

/**
 * Animation listener for subclasses that only need to handle the end of the animation.
 */
abstract class AnimationEndAdapter : Animation.AnimationListener {
    /**
     * Start and repeat are no-ops, leaving only onAnimationEnd to implement.
     */
    override fun onAnimationStart(animation: Animation) {}
    override fun onAnimationRepeat(animation: Animation) {}
}
