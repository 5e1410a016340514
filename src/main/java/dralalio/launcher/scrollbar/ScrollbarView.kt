/*
 * FrameLayout that hosts the list and an optional Scrollbar, paints that scrollbar over its
 * children and sends touches to it while enabled. It also owns an elastic overscroll offset:
 * HomeScreenLayoutManager pushes unconsumed scroll into setOverscroll, drawChild shifts each child
 * by an eased fraction of it, and a spring running through OVERSCROLL_PROPERTY brings it back to
 * 0. The edge effects handed to RecyclerView start that spring instead of drawing. Wallpaper text
 * colors are read from theme attributes once, in every constructor.
 */
package dralalio.launcher.scrollbar

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.EdgeEffect
import android.widget.FrameLayout
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.util.AttrUtils
import dralalio.launcher.util.getDimension
import java.lang.Math.signum
import kotlin.math.abs
import kotlin.math.pow
import androidx.dynamicanimation.animation.FloatPropertyCompat
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

class ScrollbarView : FrameLayout {
    var scrollbar: Scrollbar? = null
    /**
     * Bound for the magnitude of overscroll in setOverscroll and the denominator of the easing in
     * drawChild.
     */
    private var maxOverscroll: Float
    var scrollbarEnabled = true

    @ColorInt
    var textColorOnWallpaper: Int = 0
        private set

    @ColorInt
    var textShadowColorOnWallpaper: Int = 0
        private set
    private var isOnWallpaperDark: Boolean = false

    /**
     * Target is 0 and the damping ratio is below 1, so the offset can swing a little past zero
     * before it settles.
     */
    private val overscrollSpring = SpringAnimation(this, OVERSCROLL_PROPERTY, 0F).apply {
        setSpring(SpringForce(0F).apply {
            setStiffness(525F)
            setDampingRatio(0.75F)
        })
    }
    /**
     * Sign follows setOverscroll, which subtracts dy: scrolling down past the end makes it
     * negative, pulling past the top makes it positive.
     */
    var overscroll = 0F

    constructor(context: Context) : super(context) {
        maxOverscroll = context.getDimension(R.dimen.scrollbar_max_overscroll)
        initWallpaperColors(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        maxOverscroll = context.getDimension(R.dimen.scrollbar_max_overscroll)
        initWallpaperColors(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        maxOverscroll = context.getDimension(R.dimen.scrollbar_max_overscroll)
        initWallpaperColors(context)
    }

    private fun initWallpaperColors(context: Context) {
        // A ViewGroup skips its own drawing by default; this keeps the draw override, which paints
        // the scrollbar, running.
        setWillNotDraw(false)
        textColorOnWallpaper = AttrUtils.getColorAttr(context, R.attr.onWallpaperColor)
        textShadowColorOnWallpaper = AttrUtils.getColorAttr(context, R.attr.shadowColorOnWallpaper)
        isOnWallpaperDark = AttrUtils.getBooleanAttr(context, R.attr.isOnWallpaperDark)
    }

    fun createEdgeEffectFactory(): RecyclerView.EdgeEffectFactory {
        return EdgeEffectFactory()
    }

    /**
     * The spring always ends at 0; the argument only sets its start velocity, and it starts from
     * the current offset.
     */
    fun animateOverscrollTo(velocity: Float) {
        if (velocity == 0f && overscroll == 0f)
            return
        overscrollSpring.setStartVelocity(velocity)
        overscrollSpring.setStartValue(overscroll)
        overscrollSpring.start()
    }

    fun isOnWallpaperDark() = isOnWallpaperDark

    /**
     * The scrollbar is painted after the children, so it sits on top and is not shifted by the
     * overscroll translation.
     */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        scrollbar?.draw(canvas)
    }

    override fun drawChild(canvas: Canvas?, child: View?, drawingTime: Long): Boolean {
        if (overscroll != 0f && canvas != null) {
            // Save and restore keep the translation on this one child only.
            val save = canvas.save()
            val percent = abs(overscroll / maxOverscroll)
            // Easing is (1.25p - p^1.25) * 0.8, with slope 1 at rest and 0 at the limit, so
            // resistance grows; at p = 1 it is 0.2, the same as the cap for larger p, which only
            // spring overshoot can reach. E.g. max 100 and offset -50 give p 0.5, a ≈ 0.164, shift
            // ≈ -16.4.
            val a = if (percent > 1f) 0.19999999f else percent.times(1.25f)
                .minus(percent.toDouble().pow(1.25).toFloat()).times(0.8f)
            canvas.translate(0f, maxOverscroll * a * signum(overscroll))
            val drawChild = super.drawChild(canvas, child, drawingTime)
            canvas.restoreToCount(save)
            return drawChild
        }
        return super.drawChild(canvas, child, drawingTime)
    }


    /**
     * With no scrollbar this returns false without asking FrameLayout; only the touch x is tested
     * against thumb and track.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return scrollbarEnabled && (scrollbar?.run {
            ev.x.run { isThumbHit(this) || isTrackHit(this) }
                    || super.onInterceptTouchEvent(ev)
        } ?: false)
    }

    /**
     * Keeps the scrollbar geometry in step with the view size.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        scrollbar?.updateBounds(w, h, oldw, oldh)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Redraws after the scrollbar handles the event, since its thumb may have moved.
        if (scrollbarEnabled && scrollbar?.onTouch(event) == true) {
            invalidate()
            return true
        }
        return super.onTouchEvent(event)
    }

    private inner class EdgeEffectFactory : RecyclerView.EdgeEffectFactory() {
        override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
            return when (direction) {
                // +1 at the top and -1 at the bottom match the sign overscroll takes at each edge,
                // so an absorbed fling pushes the offset outward.
                DIRECTION_TOP -> OverscrollEdgeEffect(context, 1F)
                DIRECTION_BOTTOM -> OverscrollEdgeEffect(context, -1F)
                else -> super.createEdgeEffect(view, direction)
            }
        }
    }

    /**
     * Replaces the platform glow: draws nothing and ignores pulls, turning a fling that hits the
     * edge, or the release of a pull, into a spring animation.
     */
    private inner class OverscrollEdgeEffect(context: Context, private val direction: Float) :
        EdgeEffect(context) {
        override fun draw(canvas: Canvas): Boolean = false
        override fun onPull(deltaDistance: Float, displacement: Float) {}
        override fun onRelease() = animateOverscrollTo(0f)
        override fun onAbsorb(velocity: Int) {
            animateOverscrollTo(velocity * direction)
        }
    }

    /**
     * Result is clamped, e.g. max 100, offset -90, dy 30 gives -120, stored as -100.
     */
    fun setOverscroll(dy: Int) {
        overscroll -= dy
        overscroll = overscroll.coerceIn(-maxOverscroll, maxOverscroll)
        invalidate()
    }

    /**
     * Lets the spring read and write overscroll; setValue does not clamp, so overshoot past
     * maxOverscroll is handled by the cap in drawChild.
     */
    private class OverscrollProperty : FloatPropertyCompat<ScrollbarView>("value") {
        override fun getValue(scrollbarView: ScrollbarView) = scrollbarView.overscroll

        override fun setValue(scrollbarView: ScrollbarView, value: Float) {
            scrollbarView.apply {
                overscroll = value
                invalidate()
            }
        }
    }

    companion object {
        private val OVERSCROLL_PROPERTY = OverscrollProperty()
    }
}
