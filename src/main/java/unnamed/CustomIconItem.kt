package unnamed

import android.view.View
import dralalio.launcher.core.MainViewModel

/** A tile of one icon of an icon pack (view type 15); a tap makes it the item's icon. */
class CustomIconItem(mainViewModel: MainViewModel, private val listener: IconScreenListener, val entry: IconEntry) :
    IconItem(mainViewModel, 15) {

    override fun bindHeader(viewHolder: TileAdapter.TileViewHolder) {
        // The drawable is loaded once and cached by resource id. A failed load (null) is not
        // cached, so the next bind tries again.
        val icon = listener.getCachedIcon(entry.resId) ?: entry.loadDrawable()?.also { listener.cacheIcon(entry.resId, it) }
        viewHolder.iconImageView?.setImageDrawable(icon)
    }

    /**
     * A cache miss loads again. Nothing is applied if the drawable cannot load.
     */
    override fun onItemClick(viewHolder: TileAdapter.TileViewHolder, v: View) {
        (listener.getCachedIcon(entry.resId) ?: entry.loadDrawable())?.let(listener::applyIcon)
    }
}
