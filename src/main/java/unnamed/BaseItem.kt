package unnamed

import dralalio.launcher.core.MainViewModel
import unnamed.TileAdapter.TileViewHolder

/**
 * A row at least height pixels tall: the padding row (view type 1) or a fixed row such as the
 * clock.
 */
open class BaseItem(
    mainViewModel: MainViewModel,
    viewType: Int,
    stableId: Long,
    val height: Int
) : IconItem(mainViewModel, viewType, stableId) {

    /**
     * Every padding row gets view type 1 and the same stable id.
     */
    constructor(mainViewModel: MainViewModel, height: Int) : this(mainViewModel, 1, 262785L, height)

    override fun bindViewHolder(viewHolder: TileViewHolder) {
        // A minimum only: content can still make the row taller.
        viewHolder.itemView.minimumHeight = height
    }

    /**
     * Equal when view type and height match; the stable id is not compared.
     */
    override fun isContentSame(other: IconItem): Boolean =
        other is BaseItem && other.getViewType() == getViewType() && other.height == height
}
