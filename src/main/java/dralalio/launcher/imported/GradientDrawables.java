/*
 * Builds rectangle drawables that fade from transparent to a given colour along a cubic curve,
 * with the direction chosen by Gravity. Up to 10 results are kept in an LruCache keyed by a hash
 * of the three arguments. A repeated call gets back the same Drawable instance.
 */
package dralalio.launcher.imported;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.LruCache;
import android.view.Gravity;

import dralalio.launcher.util.Interpolator;

public class GradientDrawables {

    private static final LruCache<Integer, Drawable> drawableCache = new LruCache<>(10);

    public static Drawable createGradientDrawable(final int color, final int gradientSteps, final int gravity) {
        // The key mixes color, steps and gravity with the factor 31, in the usual hashCode style.
        int hashCode = color;
        hashCode = gradientSteps + hashCode * 31;
        hashCode = gravity + hashCode * 31;
        Drawable gradient = drawableCache.get(hashCode);
        if (gradient != null) return gradient;

        // At least 2 stops are used, so the len - 1 divisor below is never zero and LinearGradient
        // gets two colours.
        final int len = Math.max(gradientSteps, 2);
        final PaintDrawable gradientDrawable = new PaintDrawable();
        gradientDrawable.setShape(new RectShape());

        final int[] gradientPixels = new int[len];
        final int r = Color.red(color),
                g = Color.green(color),
                b = Color.blue(color),
                a = Color.alpha(color);
        for (int i = 0; i < len; i++) {
            // Alpha follows (i / (len - 1))^3. For len 4 and alpha 255, the ratios 0, 0.037, 0.296
            // and 1 give alphas 0, 9, 75 and 255.
            final float ratio = (float) Math.pow((i*1f) / (len-1), 3);
            final int alpha = (int) (a * Interpolator.INSTANCE.clamp(0, 1, ratio));
            gradientPixels[i] = Color.argb(alpha, r, g, b);
        }

        final float startX;
        final float endX;
        // The gradient ends opaque at the gravity side; for example, LEFT runs from x = width down
        // to x = 0. With no horizontal gravity, start and end are equal on this axis, so the
        // colour does not change across it.
        switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                startX = 1f;
                endX = 0f;
                break;
            case Gravity.RIGHT:
                startX = 0f;
                endX = 1f;
                break;
            default:
                startX = 0f;
                endX = 0f;
                break;
        }
        final float startY;
        final float endY;
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                startY = 1f;
                endY = 0f;
                break;
            case Gravity.BOTTOM:
                startY = 0f;
                endY = 1f;
                break;
            default:
                startY = 0f;
                endY = 0f;
                break;
        }
        // The shader is rebuilt for each size, scaling the fractional endpoints by the current
        // width and height.
        gradientDrawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(width * startX, height * startY,
                        width * endX, height * endY, gradientPixels, null,
                        Shader.TileMode.CLAMP);
            }
        });
        gradient = gradientDrawable;
        drawableCache.put(hashCode, gradient);
        return gradient;
    }
}
