package dralalio.launcher.imported;

import android.animation.Animator;
import android.view.View;
import android.view.ViewPropertyAnimator;

/**
 * Fades one view in or out: FadeAnimator.of(view), set duration, delay, layer and listener, then
 * fadeIn() or fadeOut().
 */
public class FadeAnimator {
    private final View view;
    /**
     * Defaults: 300 ms, no delay, no hardware layer.
     */
    private long duration = 300;
    private long startDelay = 0;
    private boolean withLayer = false;
    private Animator.AnimatorListener listener;

    private FadeAnimator(View view) {
        this.view = view;
    }

    public static FadeAnimator of(View view) {
        return new FadeAnimator(view);
    }

    public FadeAnimator setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public FadeAnimator setStartDelay(long startDelay) {
        this.startDelay = startDelay;
        return this;
    }

    /** Draws the view into a hardware layer while it fades. */
    public FadeAnimator withLayer() {
        this.withLayer = true;
        return this;
    }

    public FadeAnimator setListener(Animator.AnimatorListener listener) {
        this.listener = listener;
        return this;
    }

    /** Starts from fully transparent. */
    public void fadeIn() {
        // The alpha is set first, so a view that is already visible still fades in from zero.
        view.setAlpha(0f);
        animateTo(1f);
    }

    /**
     * Starts from whatever alpha the view has now.
     */
    public void fadeOut() {
        animateTo(0f);
    }

    private void animateTo(float alpha) {
        // The listener is set even when null, which clears a listener an earlier animation left on
        // the view's shared animator.
        ViewPropertyAnimator animator = view.animate().alpha(alpha).setDuration(duration).setStartDelay(startDelay).setListener(listener);
        if (withLayer) {
            animator.withLayer();
        }
        animator.start();
    }
}
