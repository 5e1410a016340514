/*
 * Defines a list row that shows a title and icon given when it is created.
 */
package unnamed

import android.graphics.drawable.Drawable
import dralalio.launcher.core.MainViewModel
import unnamed.TileAdapter.TileViewHolder

/**
 * A row with a fixed title and icon.
 */
open class ListItem(
    mainViewModel: MainViewModel,
    viewType: Int,
    stableId: Long,
    val title: CharSequence,
    val icon: Drawable?
) : IconItem(mainViewModel, viewType, stableId) {

    /**
     * Replaces the whole base bind, so bindHeader and bindItem are not called. The safe calls skip
     * holders that lack either view.
     */
    override fun bindViewHolder(viewHolder: TileViewHolder) {
        viewHolder.headerTextView?.text = title
        viewHolder.iconImageView?.setImageDrawable(icon)
    }
}
