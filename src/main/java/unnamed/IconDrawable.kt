package unnamed

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

/**
 * An icon bitmap as a drawable, filtered when scaled; `bitmap` gives the pixels back.
 */
open class IconDrawable(bitmap: Bitmap) : BitmapDrawable(null, bitmap) {
    init {
        // Filtering smooths the bitmap when it is drawn at another size.
        isFilterBitmap = true
    }
}
