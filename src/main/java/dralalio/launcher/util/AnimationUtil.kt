/*
 * Shared interpolators and animation builders for views; BaseActivity uses showInterpolator and
 * hideInterpolator for its scrim slide. The builders return Animators that the caller still has to
 * start.
 */
package dralalio.launcher.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View
import android.view.ViewAnimationUtils
import android.view.animation.Interpolator
import androidx.dynamicanimation.animation.FloatPropertyCompat
import androidx.interpolator.view.animation.FastOutLinearInInterpolator
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator

object AnimationUtil {
    val defaultInterpolator: Interpolator = FastOutSlowInInterpolator()

    val showInterpolator: Interpolator = LinearOutSlowInInterpolator()

    val hideInterpolator: Interpolator = FastOutLinearInInterpolator()

    /**
     * A property for animating a view's elevation.
     */
    val elevationProperty: FloatPropertyCompat<View> = object : FloatPropertyCompat<View>("elevation") {
        // Reads and writes View.elevation directly, for use with dynamic (spring or fling)
        // animations.
        override fun getValue(`object`: View): Float = `object`.elevation

        override fun setValue(`object`: View, value: Float) {
            `object`.elevation = value
        }
    }

    /**
     * For a 100×200 view and centre (30, 50), the corner distances are about 58.3, 86.0, 153.0 and
     * 165.5, so the radius is 165.5.
     */
    fun createCircularReveal(
        view: View,
        circularRevealX: Int,
        circularRevealY: Int,
        hide: Boolean = false
    ): Animator {
        // The radius reaches the farthest corner of the view
        val finalRadius = arrayOf(
            Math.hypot(circularRevealX.toDouble(), circularRevealY.toDouble()),
            Math.hypot((circularRevealX - view.width).toDouble(), circularRevealY.toDouble()),
            Math.hypot(circularRevealX.toDouble(), (circularRevealY - view.height).toDouble()),
            Math.hypot((circularRevealX - view.width).toDouble(), (circularRevealY - view.height).toDouble())
        ).max().toFloat()
        // hide swaps the radii: a reveal grows from 0 to finalRadius, a hide shrinks from
        // finalRadius to 0.
        return ViewAnimationUtils.createCircularReveal(
            view, circularRevealX, circularRevealY,
            if (hide) finalRadius else 0f,
            if (hide) 0f else finalRadius
        )
    }

    /**
     * Moves the view from the given offset back to where it is laid out.
     */
    fun translationAnimator(view: View, dx: Int, dy: Int): Animator = ObjectAnimator.ofPropertyValuesHolder(
        view,
        PropertyValuesHolder.ofFloat(View.TRANSLATION_X, dx.toFloat(), 0f),
        PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, dy.toFloat(), 0f)
    )
}
