/*
 * A FrameLayout that turns the vertical nested scrolling its child cannot use into an elastic
 * pull. The layout is translated, and optionally scaled, by an amount that grows logarithmically
 * with the drag. When the nested scroll stops, a drag at or past the dismiss distance calls
 * onDismiss on each listener. A shorter drag snaps or animates the view back. The distance comes
 * either from a pixel attribute or from a height fraction that onSizeChanged applies.
 * onInterceptTouchEvent records the last action so that onStopNestedScroll can choose between an
 * instant reset and an animated one.
 */
package dralalio.launcher.imported;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import dralalio.launcher.util.AnimationUtil;

import java.util.ArrayList;
import java.util.List;

import unnamed.Log;
import dralalio.launcher.R;

public class ElasticDragDismissFrameLayout extends FrameLayout {

    private int lastAction;
    /**
     * Stays Float.MAX_VALUE when neither dismiss attribute is set, so the check in
     * onStopNestedScroll is never met.
     */
    private float dismissDistance = Float.MAX_VALUE;
    /**
     * -1 means unset; onSizeChanged uses it only when it is positive.
     */
    private float dismissFraction = -1f;
    private float scaleFactor = 1f;
    /**
     * Scaling happens only when the elasticity attribute is given and differs from 1.
     */
    private boolean scaleEnabled = false;
    private float dragFactor = 0.8f;

    /**
     * Signed sum of the scroll fed to dragBy: negative during a downward drag, positive during an
     * upward one.
     */
    private float dragOffset;
    /**
     * The first nonzero amount fixes the direction, and it holds until the offset returns to zero
     * or a reset occurs.
     */
    private boolean draggingDown = false;
    private boolean draggingUp = false;

    private List<DragListener> dragListeners;

    public ElasticDragDismissFrameLayout(Context context) {
        this(context, null, 0, 0);
    }

    public ElasticDragDismissFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public ElasticDragDismissFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Attributes are read with no default style. A dismiss distance wins over a dismiss fraction
     * when both are given.
     */
    public ElasticDragDismissFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs,
                R.styleable.ElasticDragDismissFrameLayout,
                0, 0);

        if (a.hasValue(
                R.styleable.ElasticDragDismissFrameLayout_dismiss_distance)) {
            dismissDistance = a.getDimensionPixelSize(
                    R.styleable.ElasticDragDismissFrameLayout_dismiss_distance, 0);
        } else if (a.hasValue(
                R.styleable.ElasticDragDismissFrameLayout_dismiss_fraction)) {
            dismissFraction = a.getFloat(
                    R.styleable.ElasticDragDismissFrameLayout_dismiss_fraction, dismissFraction);
        }
        if (a.hasValue(R.styleable.ElasticDragDismissFrameLayout_dragElacticity)) {
            scaleFactor = a.getFloat(
                    R.styleable.ElasticDragDismissFrameLayout_dragElacticity, scaleFactor);
            scaleEnabled = scaleFactor != 1f;
        }
        if (a.hasValue(R.styleable.ElasticDragDismissFrameLayout_dragdrag_factor)) {
            dragFactor = a.getFloat(
                    R.styleable.ElasticDragDismissFrameLayout_dragdrag_factor, dragFactor);
        }
        a.recycle();
    }

    private void notifyDismissed() {
        if (dragListeners != null && !dragListeners.isEmpty()) {
            for (DragListener listener : dragListeners) {
                listener.onDismiss();
            }
        }
    }

    private void notifyDragProgress(float scale, float offset, float y, float translationY) {
        if (dragListeners != null && !dragListeners.isEmpty()) {
            for (DragListener listener : dragListeners) {
                listener.onDragProgress(scale, offset, y, translationY);
            }
        }
    }

    /**
     * The example below assumes dismissDistance 100 and dragFactor 0.8. With dragOffset -100,
     * offsetDiff is log10(2) ≈ 0.301 and progress is 0.301 * 100 * 0.8 ≈ 24, so a 100 px pull
     * moves the view down about 24 px. With scaleFactor 0.9, the scale is 1 - 0.1 * 0.301 ≈ 0.97.
     */
    public void dragBy(int amount) {
        if (amount == 0) return;

        dragOffset += amount;

        // A negative amount starts a downward drag, with the pivot at the bottom edge. A positive
        // amount starts an upward drag, with the pivot at the top edge.
        if (amount < 0 && !draggingUp && !draggingDown) {
            draggingDown = true;
            if (scaleEnabled) setPivotY(getHeight());
        } else if (amount > 0 && !draggingDown && !draggingUp) {
            draggingUp = true;
            if (scaleEnabled) setPivotY(0);
        }
        // as we use a Logarithmic scale, get a % diff from the dismissal distance
        float offsetDiff = (float) Math.log10(1 + (Math.abs(dragOffset) / dismissDistance));
        float progress = offsetDiff * dismissDistance * dragFactor;
        if (draggingUp) {
            // as we're translating Y coords to upward motion it needs to be
            // negated (positive progress = negative Y translation)
            progress *= -1;
        }
        setTranslationY(progress);
        if (scaleEnabled) {
            final float scale = 1 - ((1 - scaleFactor) * offsetDiff);
            setScaleX(scale);
            setScaleY(scale);
        }
        // When the offset crosses zero, everything resets, so a drag cannot flip direction. The
        // next nonzero amount picks a direction anew.
        if (draggingDown && dragOffset >= 0 || draggingUp && dragOffset <= 0) {
            dragOffset = 0;
            draggingDown = draggingUp = false;
            setTranslationY(0f);
            setScaleX(1f);
            setScaleY(1f);
            offsetDiff = 0;
            progress = 0;
        }
        // After a reset, dragOffset is 0, so listeners receive all zeros.
        notifyDragProgress(offsetDiff, progress,
                Math.min(1f, Math.abs(dragOffset) / dismissDistance), dragOffset);
    }

    public void addDragListener(DragListener listener) {
        if (dragListeners == null) {
            dragListeners = new ArrayList<>();
        }
        dragListeners.add(listener);
    }

    public void resetDrag(boolean immed) {
        if (immed) {
            setTranslationY(0f);
            setScaleX(1f);
            setScaleY(1f);
        } else {
            animate().translationY(0f)
                    .scaleX(1f).scaleY(1f)
                    .setDuration(200L)
                    .setInterpolator(AnimationUtil.INSTANCE.getDefaultInterpolator())
                    .setListener(null)
                    .start();
        }

        dragOffset = 0f;
        draggingUp = draggingDown = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        lastAction = ev.getAction();
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // During a drag, scrolling back toward rest is consumed here before the child sees it, so
        // the layout settles before the child starts scrolling again.
        if ((this.draggingDown && dy > 0) || (this.draggingUp && dy < 0)) {
            dragBy(dy);
            consumed[1] = dy;
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // The scroll the child left unused starts or extends the drag. dragBy ignores zero.
        dragBy(dyUnconsumed);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputed on each size change; for example, h = 2000 with fraction 0.3 gives 600 px.
        if (dismissFraction > 0) {
            dismissDistance = h * dismissFraction;
        }
    }

    @Override
    public boolean onStartNestedScroll(View directTargetChild, View target, int nestedScrollAxes) {
        // Only vertical nested scrolls are accepted.
        return (nestedScrollAxes & View.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onStopNestedScroll(View target) {
        // The raw offset is compared, not the smaller elastic translation. On dismissal, the drag
        // state is left as it is.
        if (Math.abs(dragOffset) >= dismissDistance) {
            notifyDismissed();
        } else {
            // snap back without animating when the last action was ACTION_DOWN
            if (lastAction == MotionEvent.ACTION_DOWN) {
                setTranslationY(0f);
                setScaleX(1f);
                setScaleY(1f);
            } else {
                animate().translationY(0f)
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(200)
                        .setInterpolator(AnimationUtil.INSTANCE.getDefaultInterpolator())
                        .setListener(null)
                        .start();
            }
            dragOffset = 0f;
            draggingDown = draggingUp = false;
            notifyDragProgress(0, 0, 0, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.debug("onTouch: " + event);
        return super.onTouchEvent(event);
    }

    /**
     * On dismiss, finishes the activity with its exit transition.
     */
    public static class ActivityFinisher extends DragListener {

        private final Activity activity;

        public ActivityFinisher(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onDismiss() {
            activity.finishAfterTransition();
        }
    }

    /**
     * Every callback is an empty default, so subclasses override only what they need.
     */
    public static abstract class DragListener {

        /**
         * Called as the user drags.
         *
         * @param dragProgress The logarithmic drag fraction, 0 once the drag has been reset.
         * @param dragDismissScale The Y translation applied to the layout.
         * @param dragPosition The drag distance as a fraction of the dismiss distance, at most 1.
         * @param dragPctY The raw accumulated drag offset.
         */
        public void onDragProgress(float dragProgress, float dragDismissScale, float dragPosition, float dragPctY) {}

        /**
         * Called when a drag causes the "dismiss" threshold to be crossed.
         */
        public void onDismiss() {}
    }
}
