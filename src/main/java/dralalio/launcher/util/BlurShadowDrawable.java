/*
 * Draws a source drawable rotated by an angle and, when a blur radius and a visible shadow colour
 * are set, over a blurred, coloured, offset copy of its silhouette. The result is rendered once at
 * intrinsic size into a bitmap cached in the ShadowState. setShadow and setAngle clear that cache
 * only when a value changes, and draw re-renders lazily before stretching the bitmap to the
 * bounds. ShadowState doubles as the ConstantState, so drawables made through newDrawable share
 * the same settings and cache.
 */
package dralalio.launcher.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import dralalio.launcher.R;
import dralalio.launcher.core.LauncherApplication;

import androidx.core.graphics.ColorUtils;
import unnamed.ErrorReporter;

public class BlurShadowDrawable extends Drawable {
    /**
     * Shared by every drawable created from this one's constant state, so a change made through
     * one instance applies to all of them.
     */
    private final ShadowState mState;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public BlurShadowDrawable(Drawable source) {
        this(source, new ShadowState());
    }

    private BlurShadowDrawable(Drawable source, ShadowState state) {
        mState = state;

        if (source != null) {
            mState.height = source.getIntrinsicHeight();
            mState.width = source.getIntrinsicWidth();
            mState.changingConfigs = source.getChangingConfigurations();
            // Only the source's constant state is kept, and renderShadow builds a fresh mutated
            // copy from it, so drawing needs a non-null source at construction.
            mState.sourceState = source.getConstantState();
        }
    }

    private void renderShadow() {
        final int width = getIntrinsicWidth();
        final int height = getIntrinsicHeight();
        Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas shadowCanvas = new Canvas(outputBitmap);
        shadowCanvas.save();

        float angleRadians = (float) (mState.angle * Math.PI / 180);

        // Without a shadow, the canvas is rotated before drawing. With one, the source is first
        // drawn unrotated to extract its blurred alpha mask; the bitmap is then cleared, and the
        // mask and the source are drawn on the rotated canvas.
        boolean shouldDrawShadow = mState.blurRadius > 0 && Color.alpha(mState.shadowColor) > 0;

        // Rotate the canvas if we're not going to be doing blur computation.
        if (!shouldDrawShadow) {
            shadowCanvas.rotate(mState.angle, width / 2, height / 2);
        }
        Drawable sourceCopy = mState.sourceState.newDrawable().mutate();
        sourceCopy.setBounds(0, 0, mState.width, mState.height);
        sourceCopy.draw(shadowCanvas);

        if (shouldDrawShadow) {
            Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            shadowPaint.setMaskFilter(new BlurMaskFilter(mState.blurRadius, BlurMaskFilter.Blur.NORMAL));
            // calculate blurred alpha mask from the source drawing
            int[] shadowOffset = new int[2];
            // extractAlpha writes into shadowOffset where the mask's top-left sits relative to the
            // source, which is negative when the blur spreads past it.
            Bitmap shadowMap = outputBitmap.extractAlpha(shadowPaint, shadowOffset);

            shadowPaint.setMaskFilter(null);
            shadowPaint.setColor(mState.shadowColor);

            // Clear shadow bitmap so we can draw rotated shadow
            outputBitmap.eraseColor(0x00);

            // draw offset rotated shadow
            shadowCanvas.rotate(mState.angle, width / 2, height / 2);
            // Rotates the offset by the negative angle, so after the canvas rotation the shadow
            // still falls in the unrotated screen direction. For angle 90 and offset (0, 4), dx =
            // 4 and dy = 0, which the rotated canvas turns back into 4 px downward.
            double dx = mState.offsetY * Math.sin(angleRadians);
            dx += mState.offsetX * Math.cos(angleRadians);
            double dy = mState.offsetY * Math.cos(angleRadians);
            dy -= mState.offsetX * Math.sin(angleRadians);
            shadowCanvas.drawBitmap(shadowMap, (float) shadowOffset[0] + (float) dx, shadowOffset[1] + (float) dy, shadowPaint);

            // draw source drawable on top of shadow on a rotated canvas
            sourceCopy.draw(shadowCanvas);
        }

        Bitmap cachedBitmap = outputBitmap;
        // From API 26, non-debuggable builds keep an immutable hardware copy of the bitmap for
        // drawing; debuggable builds keep the software bitmap.
        if (LauncherUtils2.sdkAtLeast26 && !LauncherApplication.Companion.isDebuggable()) {
            cachedBitmap = cachedBitmap.copy(Bitmap.Config.HARDWARE, false);
        }

        mState.cachedBitmap = cachedBitmap;
        shadowCanvas.restore();
    }

    /**
     * Multiplies the shadow colour's alpha; for example, scale 0.5 turns alpha 200 into 100. The
     * cached bitmap is left in place, so the change appears only at the next render.
     */
    public void scaleAlpha(float scale) {
        mState.shadowColor = ColorUtils.setAlphaComponent(mState.shadowColor, (int) (scale * Color.alpha(mState.shadowColor)));
    }

    /**
     * Clears the cache and redraws only when a value actually differs, so repeated calls with the
     * same shadow cost nothing.
     */
    public void setShadow(int blur, int x, int y, int color) {
        if (mState.offsetX != x || mState.offsetY != y
                || mState.blurRadius != blur || mState.shadowColor != color) {
            mState.offsetX = x;
            mState.offsetY = y;
            mState.blurRadius = blur;
            mState.shadowColor = color;
            mState.cachedBitmap = null;
            invalidateSelf();
        }
    }

    /**
     * Uses the theme's shadow: radius and vertical offset come from integer resources, the
     * horizontal offset is 0, and the colour comes from the shadowColorOnWallpaper attribute.
     */
    public void applyThemeShadow(Context context) {
        Resources res = context.getResources();
        setShadow(res.getInteger(R.integer.shadow_radius), 0, res.getInteger(R.integer.shadow_dy),
                AttrUtils.getColorAttr(context, R.attr.shadowColorOnWallpaper));
    }

    public void setAngle(float angle) {
        if (mState.angle != angle) {
            mState.angle = angle;
            mState.cachedBitmap = null;
            invalidateSelf();
        }
    }

    @Override
    public boolean canApplyTheme() {
        return mState.canApplyTheme();
    }

    /**
     * Empty bounds skip rendering entirely. Otherwise the whole cached bitmap is scaled into the
     * bounds, and exceptions from the draw call are reported rather than thrown.
     */
    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) {
            return;
        }

        if (mState.cachedBitmap == null) {
            renderShadow();
        }

        try {
            canvas.drawBitmap(mState.cachedBitmap, null, bounds, mPaint);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and colour filter live on the per-instance paint and apply when the cached bitmap
        // is drawn, so they never force a re-render.
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public void setTint(int tintColor) {
        super.setTint(tintColor);
    }

    @Override
    public int getIntrinsicHeight() {
        return mState.height;
    }

    @Override
    public int getIntrinsicWidth() {
        return mState.width;
    }

    @Override
    public ConstantState getConstantState() {
        return mState;
    }

    private static class ShadowState extends ConstantState {
        int blurRadius;
        int shadowColor;
        int offsetX;
        int offsetY;
        float angle;

        int height;
        int width;

        int changingConfigs;
        ConstantState sourceState;

        /**
         * Null whenever settings changed since the last render; draw then calls renderShadow.
         */
        Bitmap cachedBitmap;

        @Override
        public boolean canApplyTheme() {
            return true;
        }

        @Override
        public int getChangingConfigurations() {
            return changingConfigs;
        }

        /**
         * Returns a drawable that shares this state object, including its cached bitmap, rather
         * than a copy.
         */
        @Override
        public Drawable newDrawable() {
            return new BlurShadowDrawable(null, this);
        }
    }
}
