/*
 * View holder for a header row that sets the header text and image together.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.core.MainViewModel

open class HeaderViewHolder(
    mainViewModel: MainViewModel,
    itemView: View,
    adapterClickListener: TileListener
) :
    AsyncImageViewHolder(mainViewModel, itemView, adapterClickListener) {

    fun setHeaderText(text: CharSequence, drawable: Drawable?) {
        headerTextView.text = text
        super.setImage(drawable)
    }

    fun setCachedHeaderText(cachedText: CharSequence, drawable: Drawable?): Boolean {
        headerTextView.text = cachedText
        // Returns true only if the image was taken and the cached text is non-empty. The text is
        // set either way.
        return super.trySetImage(drawable) && cachedText.isNotEmpty()
    }

}
