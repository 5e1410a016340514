package unnamed

import android.graphics.drawable.Drawable
import android.view.View
import dralalio.launcher.core.MainViewModel

open class HeaderViewHolder(
    mainViewModel: MainViewModel,
    itemView: View,
    adapterClickListener: AdapterClickListener
) :
    BaseHeaderViewHolder(mainViewModel, itemView, adapterClickListener) {

    fun setHeaderText(text: CharSequence, drawable: Drawable?) {
        headerTextView.text = text
        super.setIcon(drawable)
    }

    /**
     * True only when the cached icon was applied and the cached text is non-empty; the text is set
     * either way.
     */
    fun setCachedHeaderText(cachedText: CharSequence, drawable: Drawable?): Boolean {
        headerTextView.text = cachedText
        return super.setCachedIcon(drawable) && cachedText.isNotEmpty()
    }

}
