/*
 * Fades an ImageView in while its drawable's colours are filtered: saturation rises from a low
 * level as contrast grows. The fraction animator drives saturation from 0.2 to 1 over the full
 * duration. On each frame, the saturation animator builds a contrast matrix from its own progress,
 * joins it with the current saturation and sets the result on the drawable captured at attach. The
 * alpha animator runs 0 to 1 over half the duration. Call attach, then setDuration, then prepare.
 * setStartDelay, addListener, play and reverse dereference the animators, so calling them before
 * prepare throws NullPointerException.
 */
package dralalio.launcher.imported;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class GrayscaleFadeAnimator {

    final ImageView imageView;
    final Drawable originalDrawable;

    float fraction;

    ValueAnimator fractionAnimator, saturationAnimator;
    ObjectAnimator alphaAnimator;

    int duration = 3000;

    private GrayscaleFadeAnimator(ImageView imageView) {
        this.imageView = imageView;
        originalDrawable = imageView.getDrawable();
    }

    /**
     * translate works out to -0.5 * contrast. At contrast 0 the matrix is the identity. At 1, each
     * colour channel becomes 2x - 127.5, clamped by the filter, and alpha is unchanged.
     */
    private ColorMatrix buildColorMatrix(float contrast) {
        final float translate = -0.5F * (1.0F + contrast) + 0.5f;
        return new ColorMatrix(new float[]{
                contrast + 1f, 0.0F, 0.0F, 0.0F, 255F * translate, 0.0F, contrast + 1f, 0.0F,
                0.0F, 255F * translate, 0.0F, 0.0F, contrast + 1f, 0.0F, 255F * translate, 0.0F, 0.0F,
                0.0F, 1.0F, 0.0F});
    }

    public static GrayscaleFadeAnimator attach(ImageView imageView) {
        return new GrayscaleFadeAnimator(imageView);
    }

    private void createAnimators(int duration) {
        fractionAnimator = ValueAnimator.ofFloat(0.2f, 1);
        fractionAnimator.setDuration(duration);
        fractionAnimator.addUpdateListener(animation -> {
            fraction = (float) animation.getAnimatedValue();
        });

        saturationAnimator = ValueAnimator.ofFloat(0, 1);
        // Three quarters of the duration: 2250 ms at the default of 3000. The alpha animator below
        // gets 1500 ms.
        saturationAnimator.setDuration((long) (3f * duration / 4f));

        saturationAnimator.addUpdateListener(animation -> {
            final ColorMatrix cm = buildColorMatrix(animation.getAnimatedFraction());
            final ColorMatrix saturation = new ColorMatrix();
            // fraction is written by fractionAnimator's listener, so the saturation follows that
            // animator, not this one.
            saturation.setSaturation(fraction);
            cm.postConcat(saturation);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
            originalDrawable.setColorFilter(filter);
        });

        alphaAnimator = ObjectAnimator.ofFloat(imageView, View.ALPHA, 0, 1);
        alphaAnimator.setDuration((long) (duration / 2f));
    }

    /** @param duration ms*/
    public GrayscaleFadeAnimator setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    public GrayscaleFadeAnimator setStartDelay(long delay) {
        fractionAnimator.setStartDelay(delay);
        saturationAnimator.setStartDelay(delay);
        alphaAnimator.setStartDelay(delay);
        return this;
    }

    public void reverse() {
        fractionAnimator.reverse();
        saturationAnimator.reverse();
        alphaAnimator.reverse();
    }

    /**
     * Only fractionAnimator gets the listener. With equal start delays it is the longest of the
     * three, so its end marks the end of the whole effect.
     */
    public void addListener(Animator.AnimatorListener listener) {
        fractionAnimator.addListener(listener);
    }

    public void prepare() {
        createAnimators(duration);
    }

    public void play() {
        fractionAnimator.start();
        saturationAnimator.start();
        alphaAnimator.start();
    }

}
