/*
 * Shows an overlay over the home screen with up to two draggable handles. One sets the favorites
 * top padding. The other sets the height of the home widget below it, and exists only when the
 * home widget item is a WidgetItemInfo. Every touch on a handle view goes to onTouch, which moves
 * the view directly while dragging; on release it passes the handle's center and fling velocity to
 * that handle's applyPosition, which clamps the value, springs the view there and writes the
 * result to heightUtil or the widget item. The widget handle sits at the padding center plus
 * currentHeight, so padding changes push it along through updateHandlePosition and adjustHeight.
 * dismiss hides both handles, removes the layout after a delay and saves the values that changed.
 */
package unnamed

import android.os.Handler
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.AnimationUtil
import dralalio.launcher.util.ClickableConstraintLayout
import dralalio.launcher.util.DismissView
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.LayoutDimensions
import dralalio.launcher.util.SwitchCaseException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Any dimension change reported through DimensionsListener closes the dialog, because screenHeight
 * and the handle ranges are read from heightUtil only once, at construction.
 */
class ResizeDialog(
        mainViewModel: MainViewModel,
        homeActivity: HomeActivity,
        dialogModel: ScreenProvider)
    : Screen(mainViewModel, homeActivity, dialogModel),
        ViewTreeObserver.OnGlobalLayoutListener,
        LayoutDimensions.DimensionsListener,
        View.OnTouchListener,
        CoroutineScope {

    /**
     * Coroutines started here run on the main thread; only the widget save in
     * WidgetResizeHandle.dismiss switches to another dispatcher.
     */
    override val coroutineContext: CoroutineContext get() = Dispatchers.Main

    private val heightUtil = mainViewModel.heightUtil
    private val screenHeight = heightUtil.windowHeight
    private val maxHeight = screenHeight.toFloat()
    /**
     * Used during ACTION_MOVE to keep the handle's bottom inside the window: view.y is capped at
     * maxHeight - handleSize.
     */
    private val handleSize = mainViewModel.context.resources.getDimension(R.dimen.material72)

    private val layout = homeActivity.layoutInflater
            .inflate(R.layout.dialog_resize, homeActivity.rootView, false)!! as ClickableConstraintLayout
    private val dismissView = layout.findViewById<DismissView>(R.id.dismiss_view)

    private val paddingHandle = PaddingResizeHandle()

    /**
     * One tracker is shared by both handles and gets every event passed to onTouch; it is recycled
     * in dismiss, so it must not be used after that.
     */
    private var velocityTracker = VelocityTracker.obtain()
    /**
     * Distance from the finger to the view's top at ACTION_DOWN, so the handle keeps its grip
     * point instead of jumping to the finger.
     */
    private var touchOffsetY = 0f
    private var dragY = 0f
    private val maxFlingVelocity = ViewConfiguration.get(mainViewModel.context).scaledMaximumFlingVelocity.toFloat()

    init {
        heightUtil.addListener(this, false)

        homeActivity.rootView.addView(layout)
        // The listener removes itself on its first call, so the handles are placed once, after
        // their views have real heights, which are needed to center them.
        layout.viewTreeObserver.addOnGlobalLayoutListener(this)

        // A tap on the empty area, without dragging, closes the dialog.
        dismissView.clickWithoutMovementListener = this::requestDismiss
    }

    /**
     * Declared after paddingHandle on purpose: WidgetResizeHandle reads paddingHandle.maxPosition
     * while it is constructed, and Kotlin initializes properties in textual order. The value is
     * null when the home widget item is not a WidgetItemInfo.
     */
    private val widgetHandle = (mainViewModel.feedManager.homeWidget.item as WidgetItemInfo?)
            ?.let { WidgetResizeHandle(it) }

    init {
        widgetHandle?.resizeHandleView?.setOnClickListener(ClickLogger)
    }

    override fun onHeightChanged(heightUtil: LayoutDimensions) {
        requestDismiss()
    }

    override fun onResume() {}

    override fun onGlobalLayout() {
        // Removed first so later layout passes do not reset the handles to maxPosition during a
        // drag.
        layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
        paddingHandle.onGlobalLayout()
        widgetHandle?.onGlobalLayout()
    }

    /**
     * Only the two handle views register this touch listener, and the widget view does so only
     * when widgetHandle exists, so the !! holds for events that come from them.
     */
    private fun findHandle(view: View): ResizeHandle = when (view.id) {
        R.id.resize_handle_padding -> paddingHandle
        R.id.resize_handle_widget -> widgetHandle!!
        else -> throw SwitchCaseException(view.id)
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        velocityTracker.addMovement(event)

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Example: the finger at rawY 500 on a view whose y is 460 gives an offset of 40;
                // moving the finger to 600 then puts the view at 560.
                touchOffsetY = event.rawY - view.y
                // Stops any running spring so it does not fight the finger.
                findHandle(view).cancelSpring()
                widgetHandle?.let {
                    it.cancelSpring()
                    // While the padding handle is dragged, the widget handle hides its buttons and
                    // switches to the stiff heightSpring, so it tracks the updateHandlePosition
                    // calls closely.
                    if (view.id == R.id.resize_handle_padding) {
                        it.animateMoveButton(false)
                        it.animateUndoButton(false)
                        it.startHeightSpring()
                    }
                }
            }

            MotionEvent.ACTION_MOVE -> {
                dragY = event.rawY - touchOffsetY
                // Example: with a window of 2000 and a handleSize of 72, a dragY of 1950 becomes
                // 1928, and a negative dragY becomes 0.
                view.y = when {
                    dragY <= 0f -> 0f
                    dragY + handleSize > maxHeight -> maxHeight - handleSize
                    else -> dragY
                }
                if (view.id == R.id.resize_handle_padding) {
                    // Passes the padding handle's center so the widget handle follows it, keeping
                    // the widget height constant.
                    widgetHandle?.updateHandlePosition(view.y + view.height / 2f)
                }
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // Pixels per second, capped at the system's maximum fling velocity; a positive
                // value means downward.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity)

                // The view's center is the position value every handle works in.
                findHandle(view).applyPosition(
                        (view.y + view.height / 2f).toInt(),
                        velocityTracker.yVelocity)

                // Called without an argument, so each undo button shows when its handle is away
                // from minPosition.
                paddingHandle.animateUndoButton()
                widgetHandle?.animateUndoButton()

                paddingHandle.animateMoveButton(true)
                widgetHandle?.animateMoveButton(true)
            }

            else -> return false
        }

        // Only down, move, up and cancel are consumed; other actions return false.
        return true
    }

    /**
     * Positions are the y of the handle view's center within the layout, and currentPosition holds
     * the last clamped one.
     */
    abstract inner class ResizeHandle(
            val resizeHandleView: View)
        : ViewTreeObserver.OnGlobalLayoutListener,
            View.OnClickListener {

        private var undoVisible = false
        private var moveVisible = false
        var currentPosition = 0

        private val lineView = resizeHandleView.findViewById<View>(R.id.line)!!
        private val moveButton = resizeHandleView.findViewById<View>(R.id.move_button)!!
        private val undoButton = resizeHandleView.findViewById<View>(R.id.undo_button)!!
        private val undoTouchTarget = resizeHandleView.findViewById<View>(R.id.undo_button_touch_target)!!

        abstract val minPosition: Int
        abstract val maxPosition: Int

        abstract fun clampPosition(position: Int): Int

        /**
         * positionSpring is used for moves without velocity, such as undo and adjustHeight;
         * moveSpring is used after a fling.
         */
        private val positionSpring = SpringForce().apply {
            dampingRatio = SpringForce.DAMPING_RATIO_NO_BOUNCY
            stiffness = 500f
            finalPosition = 0f
        }
        private val moveSpring = SpringForce().apply {
            dampingRatio = 0.85f
            stiffness = SpringForce.STIFFNESS_LOW
            finalPosition = 0f
        }

        /**
         * Animates the view's top, so the final values are the center minus half the view's
         * height.
         */
        protected val positionAnimation = SpringAnimation(resizeHandleView, DynamicAnimation.Y).also {
            it.setStartValue(0f)
        }

        init {
            undoTouchTarget.setOnClickListener(this)
            resizeHandleView.setOnTouchListener(this@ResizeDialog)
        }

        fun cancelSpring() {
            positionAnimation.cancel()
        }

        fun animateToPosition(position: Int, velocity: Float = 0f) {
            // Only an exact 0f velocity selects the no-bounce spring.
            positionAnimation.spring = if (velocity == 0f) positionSpring else moveSpring
            positionAnimation.setStartVelocity(velocity)
            positionAnimation.animateToFinalPosition(position - resizeHandleView.height / 2f)
        }

        open fun applyPosition(position: Int, velocity: Float = 0f): Int {
            currentPosition = clampPosition(position)
            animateUndoButton()
            // Skips the animation when the view already sits at the clamped center, unless the
            // release carried a velocity.
            if (currentPosition != (resizeHandleView.y + resizeHandleView.height / 2f).toInt() || velocity != 0f) {
                animateToPosition(currentPosition, velocity)
            }
            return currentPosition
        }

        fun animateMoveButton(
                visible: Boolean): ViewPropertyAnimator? {
            // Returns null when the state is unchanged, so callers chain with ?. and their tweaks
            // apply only to a real change.
            if (moveVisible == visible) {
                return null
            }
            moveVisible = visible

            val interpolator = if (visible) {
                AnimationUtil.showInterpolator
            } else {
                AnimationUtil.hideInterpolator
            }
            val scale = if (visible) 1f else 0f

            return moveButton.animate()
                    .scaleX(scale)
                    .scaleY(scale)
                    .setStartDelay(0)
                    .setDuration(200)
                    .setInterpolator(interpolator)
        }

        fun animateUndoButton(
                visible: Boolean = currentPosition != minPosition): ViewPropertyAnimator? {
            if (undoVisible == visible) {
                return null
            }
            undoVisible = visible

            val interpolator = if (visible) {
                AnimationUtil.showInterpolator
            } else {
                AnimationUtil.hideInterpolator
            }
            val scale = if (visible) 1f else 0f

            // The touch target is removed while the button is hidden, so an invisible button
            // cannot be tapped.
            undoTouchTarget.visibility = if (visible) View.VISIBLE else View.GONE
            return undoButton.animate()
                    .scaleX(scale)
                    .scaleY(scale)
                    .setStartDelay(0)
                    .setDuration(200)
                    .setInterpolator(interpolator)
                    .rotation(if (visible) 0f else -360f)
        }

        open fun dismiss() {
            // Stops further drags while the hide animations run.
            resizeHandleView.setOnTouchListener(null)
            lineView.animate()
                    .scaleX(0f)
                    .setDuration(200)
                    .setInterpolator(AnimationUtil.hideInterpolator)

            animateUndoButton(false)?.setDuration(100)
            animateMoveButton(false)?.setDuration(100)?.setStartDelay(140)?.setInterpolator(AnimationUtil.hideInterpolator)
            // the layout is removed once the hide animations are done
            Handler().postDelayed({
                try {
                    homeActivity.rootView.removeView(layout)
                } catch (e: Exception) {
                    ErrorReporter.report(e)
                }
            }, 250)
        }

        /**
         * Undo moves the handle back to minPosition, unless its center is already there.
         */
        override fun onClick(view: View) {
            if ((resizeHandleView.y + resizeHandleView.height / 2f).toInt() != minPosition) {
                applyPosition(minPosition)
            }
        }

        /**
         * Starts the handle at maxPosition. lineView's pivot is placed at two thirds of its width,
         * so the line grows outward from that point.
         */
        override fun onGlobalLayout() {
            currentPosition = maxPosition
            resizeHandleView.y = currentPosition - resizeHandleView.height / 2f
            lineView.pivotX = lineView.width * 2f / 3f
            lineView.animate()
                    .scaleX(1f)
                    .setDuration(400)
                    .setInterpolator(AnimationUtil.showInterpolator)
            animateMoveButton(true)
            animateUndoButton()?.setStartDelay(100)
        }
    }

    inner class PaddingResizeHandle : ResizeHandle(layout.findViewById<View>(R.id.resize_handle_padding)!!) {
        /**
         * minPosition is the computed padding used as the undo target; maxPosition is the stored
         * padding the handle starts from.
         */
        override val minPosition = heightUtil.computeFavoritesTopPadding()
        override val maxPosition = heightUtil.favoritesTopPadding


        override fun clampPosition(position: Int): Int {
            val min = heightUtil.sidePadding
            val desired = heightUtil.clampCustomTopPadding(position)
            // Leaves room for the widget's currentHeight below the padding. Example: a screen of
            // 2000 with a widget of 600 gives 1400, so a desired value of 1500 becomes 1400.
            val max = maxOf(screenHeight - (widgetHandle?.currentHeight ?: 0), heightUtil.sidePadding)

            if (max < min) {
                throw ArithmeticException("max ($max) < min ($min)")
            }

            return maxOf(min, minOf(desired, max))
        }

        override fun applyPosition(position: Int, velocity: Float): Int {
            // The parent clamps and animates; the widget handle then moves by the same amount,
            // keeping its height.
            val newPadding = super.applyPosition(position, velocity)
            widgetHandle?.adjustHeight(newPadding)
            // Stored at once so the home screen shows the new padding live; it is saved only in
            // dismiss.
            heightUtil.favoritesTopPadding = newPadding

            // The current screen id decides which visible screen is refreshed with the new
            // padding.
            when (mainViewModel.screenManager.currentScreenId) {
                0 -> mainViewModel.screenManager.homeScreen.replaceClock()
                6 -> (mainViewModel.screenManager.currentLauncherScreen as HomeItemsSection).refreshHeightItem()
            }
            return newPadding
        }

        override fun dismiss() {
            super.dismiss()
            // maxPosition is the starting padding, so a save happens only when the padding
            // changed.
            if (maxPosition != currentPosition) {
                mainViewModel.screenManager.homeScreen.replaceClock()
                heightUtil.saveFavoritesTopPadding()
            }
        }
    }

    inner class WidgetResizeHandle(private val widgetItemInfo: WidgetItemInfo)
        : ResizeHandle(layout.findViewById<View>(R.id.resize_handle_widget)!!) {

        private val margin = heightUtil.widgetPadding
        private val minHeight = heightUtil.getWidgetMinHeight(widgetItemInfo.providerInfo?.minHeight ?: 0)
        private val initialHeight = widgetItemInfo.height
        /**
         * currentHeight includes the margin, while widgetItemInfo.height excludes it.
         */
        var currentHeight = widgetItemInfo.height + margin
            private set
        private val heightSpring = SpringForce().apply {
            dampingRatio = SpringForce.DAMPING_RATIO_NO_BOUNCY
            stiffness = 1800f
            finalPosition = 0f
        }

        override val minPosition: Int
            get() = (paddingHandle.currentPosition + margin + minHeight)

        /**
         * Computed once at construction from the padding handle's starting position.
         */
        override val maxPosition = paddingHandle.maxPosition + currentHeight

        override fun clampPosition(position: Int): Int {

            val paddingHandleCenter = paddingHandle.resizeHandleView.y + paddingHandle.resizeHandleView.height / 2f

            // Example: a padding center of 300, a position of 900 and a margin of 16 request an
            // item height of 584; widgetItemInfo.clampHeight adjusts it, and 300 plus the result
            // plus 16 is returned.
            val desired = paddingHandleCenter + widgetItemInfo.clampHeight((position - paddingHandleCenter).toInt() - margin) + margin
            val max = screenHeight

            if (max < 0) {
                throw ArithmeticException("max ($max) < min (0)")
            }

            return maxOf(0, minOf(desired.toInt(), max))
        }

        override fun applyPosition(position: Int, velocity: Float): Int {
            val newHeight = super.applyPosition(position, velocity)
            // The height is measured from the padding view's actual center, not from its
            // currentPosition, which may still be animating toward its target.
            currentHeight = newHeight - (paddingHandle.resizeHandleView.y + paddingHandle.resizeHandleView.height / 2f).toInt()
            widgetItemInfo.height = currentHeight - margin

            // Redraws the widget live at its new height.
            mainViewModel.feedManager.homeWidget.refresh(widgetItemInfo)
            return newHeight
        }

        fun updateHandlePosition(position: Float) {
            // Uses whichever spring is set, which is heightSpring during a padding drag.
            positionAnimation.animateToFinalPosition(position + currentHeight - resizeHandleView.height / 2f)
        }

        fun adjustHeight(paddingHandleCenter: Int) {
            // Keeps currentHeight fixed by moving the handle with the padding; this position is
            // not clamped.
            currentPosition = paddingHandleCenter + currentHeight
            if (currentPosition != (resizeHandleView.y + resizeHandleView.height / 2f).toInt()) {
                animateToPosition(paddingHandleCenter + currentHeight)
            }
        }

        fun startHeightSpring() {
            // This spring stays in place until the next animateToPosition call replaces it.
            positionAnimation.spring = heightSpring
        }

        override fun dismiss() {
            super.dismiss()
            // Saves only when the height changed, and does the save on LauncherUtils.dispatcher
            // instead of the main thread.
            if (initialHeight != widgetItemInfo.height) {
                launch {
                    withContext(LauncherUtils.dispatcher) {
                        widgetItemInfo.save()
                    }
                }
            }
        }
    }

    override fun dismiss() {
        // Stops listening first, so the layout changes made while dismissing do not call
        // requestDismiss again; each handle then schedules the removal of the layout.
        heightUtil.removeListener(this)
        paddingHandle.dismiss()
        widgetHandle?.dismiss()
        velocityTracker.recycle()
    }

    private object ClickLogger : View.OnClickListener {
        override fun onClick(v: View?) {
            // A click on the widget handle view is only logged.
            Log.log("CLICK")
        }
    }
}
