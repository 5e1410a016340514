package dralalio.launcher.util

import android.animation.Animator
import android.view.View
import android.view.ViewAnimationUtils
import unnamed.ey
import unnamed.m5
import unnamed.q5
import unnamed.r5
import unnamed.s5

object AnimationUtil {
    val alphaProperty = r5()

    val translationProperty = s5()

    val scaleProperty = q5()

    /**
     * A property for animating a view's elevation.
     */
    val elevationProperty: m5<View> = object : m5<View>("elevation") {
        override fun a(`object`: View): Float = `object`.elevation

        override fun a(`object`: View, value: Float) {
            `object`.elevation = value
        }
    }

    /**
     * The centre may lie outside the view; each corner distance is still measured from it.
     */
    fun createCircularReveal(
        view: View,
        circularRevealX: Int,
        circularRevealY: Int,
        hide: Boolean = false
    ): Animator {
        // The radius reaches the farthest corner of the view
        val finalRadius = ey.a(arrayOf(
            Math.hypot(circularRevealX.toDouble(), circularRevealY.toDouble()),
            Math.hypot((circularRevealX - view.width).toDouble(), circularRevealY.toDouble()),
            Math.hypot(circularRevealX.toDouble(), (circularRevealY - view.height).toDouble()),
            Math.hypot((circularRevealX - view.width).toDouble(), (circularRevealY - view.height).toDouble())
        ))!!.toFloat()
        // With hide the circle shrinks from finalRadius to 0; otherwise it grows from 0 to
        // finalRadius.
        return ViewAnimationUtils.createCircularReveal(
            view, circularRevealX, circularRevealY,
            if (hide) finalRadius else 0f,
            if (hide) 0f else finalRadius
        )
    }
}
