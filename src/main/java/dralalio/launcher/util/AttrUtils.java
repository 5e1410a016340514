/*
 * Reads one theme attribute from a context, either as a boolean defaulting to false or as a colour
 * defaulting to 0, and recycles the TypedArray after reading index 0.
 */
package dralalio.launcher.util;

import android.content.Context;
import android.content.res.TypedArray;

public class AttrUtils {
    public static boolean getBooleanAttr(Context context, int id) {
        TypedArray array = context.obtainStyledAttributes(new int[] { id });
        boolean ret = array.getBoolean(0, false);
        array.recycle();
        return ret;
    }

    public static int getColorAttr(Context context, int id) {
        TypedArray array = context.obtainStyledAttributes(new int[] { id });
        int ret = array.getColor(0, 0);
        array.recycle();
        return ret;
    }
}
