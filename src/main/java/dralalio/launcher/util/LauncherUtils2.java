/*
 * Static helpers for SDK level flags, a shared background thread pool, drawable tinting, activity
 * transition bundles, small view setters, a title-case formatter, sorted-list removal, home-app
 * and storage checks, and a short haptic pulse. The methods do not call each other; some branch on
 * the SDK flags, and updateLayoutDirection writes the public isRtl flag, which stays false until
 * it is first called. Exceptions in the home-app and storage checks go to ErrorReporter instead of
 * propagating.
 */
package dralalio.launcher.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;

import dralalio.launcher.R;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.ErrorReporter;

//static helpers for views, drawables, system services and sdk checks
public class LauncherUtils2 {
    //SDK versions
    public static final boolean sdkAtLeast22 = Build.VERSION.SDK_INT >= 22;
    public static final boolean sdkAtLeast23 = Build.VERSION.SDK_INT >= 23;
    public static final boolean sdkAtLeast24 = Build.VERSION.SDK_INT >= 24;
    public static final boolean sdkAtLeast25 = Build.VERSION.SDK_INT >= 25;
    public static final boolean sdkAtLeast26 = Build.VERSION.SDK_INT >= 26;
    public static final boolean sdkAtLeast27 = Build.VERSION.SDK_INT >= 27;
    public static final boolean sdkAtLeast28 = Build.VERSION.SDK_INT >= 28;
    public static final boolean sdkAtLeast29 = Build.VERSION.SDK_INT >= 29;

    //tasks
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final int corePoolSize = cpuCount + 1;
    private static final int maxPoolSize = cpuCount * 2 + 1;
    /**
     * Core size is the processor count plus one, e.g. 9 threads on 8 cores; because the
     * LinkedBlockingQueue is unbounded, tasks wait in the queue once all core threads are busy
     * rather than growing the pool.
     */
    public static final Executor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    //linear interpolation
    public static double lerp(double a, double b, double c) {
        // c is the blend factor: 0 yields a, 1 yields b, and lerp(10, 20, 0.25) gives 10 * 0.75 +
        // 0.25 * 20 = 12.5; values of c outside 0..1 extrapolate.
        return a * (1 - c) + c * b;
    }

    public static Drawable mutateDrawable(Drawable drawable) {
        // Mutating the wrapper gives this drawable its own state, so later tint or alpha changes
        // do not reach other drawables loaded from the same resource.
        return DrawableCompat.wrap(drawable).mutate();
    }

    public static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null) return null;
        // The drawable is mutated before wrapping so the tint stays on this instance; a null
        // drawable returns null.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        wrapped.setTintList(null);
        wrapped.setTint(color);
        return wrapped;
    }

    public static Bundle getSlideInOptions(final Context context) {
        return ActivityOptionsCompat.makeCustomAnimation(context, R.anim.slide_in_bottom, R.anim.slide_out_top).toBundle();
    }

    public static Bundle getScaleUpOptions(final View view) {
        if (view != null) {
            // The rect covers the whole view in its own coordinates, so the new activity grows out
            // of the view's measured bounds; a null view gives a null bundle.
            final Rect rect = new Rect(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            return ActivityOptionsCompat.makeScaleUpAnimation(view, rect.left, rect.top, rect.width(), rect.height()).toBundle();
        }
        return null;
    }

    public static boolean isRtl = false;
    /**
     * Underscores become single spaces, each word's first character is upper-cased, and a space
     * goes before the first digit that follows a letter; seenDigit is never reset, so "wifi_2g"
     * gives "Wifi 2g" and "abc1_x2" gives "Abc 1 X2". The builder itself is returned.
     */
    public static CharSequence toTitleCase(String str) {
        final StringBuilder sb = new StringBuilder(str.length() + 1);
        boolean atWordStart = true;
        boolean seenDigit = false;
        for (int i = 0; i < str.length(); ++i) {
            char item = str.charAt(i);
            if (Character.isDigit(item)) {
                if (!atWordStart && !seenDigit) {
                    sb.append(' ');
                }
                seenDigit = true;
            }
            if (item == '_') {
                // An underscore at a word start, whether leading or right after another
                // underscore, is skipped, so runs of underscores collapse into one space.
                if (atWordStart) {
                    continue;
                }
                item = ' ';
                atWordStart = true;
            }
            else {
                if (atWordStart) {
                    item = Character.toUpperCase(item);
                }
                atWordStart = false;
            }
            sb.append(item);
        }
        return sb;
    }

    public static String getStringResource(final Context context, int res) {
        return context.getResources().getString(res);
    }

    public static void addColorsListener(WallpaperManager wallpaperManager, WallpaperManager.OnColorsChangedListener listener) {
        wallpaperManager.addOnColorsChangedListener(listener, null);
    }

    public static void updateLayoutDirection(Resources resources) {
        isRtl = resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static void setViewHeight(View view, int height) {
        // The view must already have layout params, as from being added to a parent.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
    }

    public static void setVisibleOrGone(View view, boolean show) {
        view.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public static void setImageTint(ImageView view, int color) {
        ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(color));
    }

    /**
     * items must already be sorted by c, as binarySearch requires; each element of
     * elementsToRemove removes at most one equal entry, so a value listed twice removes two copies
     * if present, and absent values are ignored.
     */
    public static <T> void removeSorted(List<? extends T> items, final List<? extends T> elementsToRemove, final Comparator<? super T> c) {
        for (T item : elementsToRemove) {
            final int itemToRemove = Collections.binarySearch(items, item, c);
            if (itemToRemove >= 0) items.remove(itemToRemove);
        }
    }

    public static boolean booleanOrFalse(Boolean bool) {
        return bool == null ? false : bool;
    }

    public static Rect getScreenBounds(final View view) {
        final int[] array = new int[2];
        view.getLocationOnScreen(array);
        // Left and top come from the on-screen position, width and height from the last layout,
        // giving the view's rectangle in screen pixels.
        return new Rect(array[0], array[1], array[0] + view.getWidth(), array[1] + view.getHeight());
    }

    public static boolean hasOtherHomeApp(final Context context) {
        final Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo resolveActivity = context.getPackageManager().resolveActivity(homeIntent, 0);
        // resolveActivity returns the default home activity; a result from the android package,
        // which is what the system resolver reports when no default is set, or from this
        // launcher's own package means no other app is the default home.
        return resolveActivity != null && !"android".equals(resolveActivity.activityInfo.packageName) && !context.getPackageName().equals(resolveActivity.activityInfo.packageName);
    }

    public static boolean isDefaultHomeApp(final Context context) {
        final Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        final ResolveInfo resolveActivity = context.getPackageManager().resolveActivity(homeIntent, 0);
        if (resolveActivity == null) return false;
        // True only when the resolved home activity belongs to this package; if reading it throws,
        // the exception is reported and the method answers true.
        try {
            return (resolveActivity.activityInfo != null && context.getPackageName().equals(resolveActivity.activityInfo.packageName));
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return true;
    }

    public static boolean isExternalStorageMounted(Context context) {
        try {
            // When the primary external storage is removable, its state alone decides; otherwise
            // the first app-specific external directory on removable storage decides, so no
            // removable volume, or any exception, gives false.
            if (Environment.isExternalStorageRemovable())
                return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            else {
                File[] dirs = context.getExternalFilesDirs(null);
                if (dirs == null) return false;
                for (File dir : dirs) {
                    if (dir == null) continue;
                    if (Environment.isExternalStorageRemovable(dir))
                        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir));
                }
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
        return false;
    }

    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // A 5 ms pulse at the device's default amplitude.
            if (sdkAtLeast26) vibrator.vibrate(VibrationEffect.createOneShot(5, VibrationEffect.DEFAULT_AMPLITUDE));
            else vibrator.vibrate(5);
        }
    }
}
