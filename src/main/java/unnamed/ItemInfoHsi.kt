/*
 * Wraps an ItemInfo as a list tile whose id and scroll section default to values derived from that
 * item. A click runs the base click handling and then opens the item. The header shows the item's
 * label and loads its image asynchronously.
 */
package unnamed

import android.view.View
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.IdGenerator
import unnamed.TileAdapter.TileViewHolder

abstract class ItemInfoHsi(mainViewModel: MainViewModel,
                           viewType: Int, private val itemInfo: ItemInfo,
                           id: Long = IdGenerator.idForPackedItem(itemInfo),
                           override val section: ScrollSection = itemInfo.section) :
        IconItem(mainViewModel, viewType, id), ItemProvider {

    init {
        flags = 4
    }

    override fun onItemClick(viewHolder: TileViewHolder, v: View) {
        super.onItemClick(viewHolder, v)

        item.open(v, this)
    }

    /** A long press opens the item's details sheet. */
    override fun onLongClick(viewHolder: TileViewHolder, v: View): Boolean =
        mainViewModel.detailsManager.show(v, item)

    override fun bindHeader(viewHolder: TileViewHolder) {
        // When the 4 bit of state is set, the label is blanked, but the image below still loads.
        viewHolder.headerTextView.text = if ((state and 4) == 4) "" else item.label
        // The cast throws ClassCastException if the holder is not an AsyncImageViewHolder.
        item.setImageAsync(viewHolder as AsyncImageViewHolder)
    }

    override val item: ItemInfo
        get() = itemInfo

    override fun toString(): String {
        return "ItemInfoHSI(itemInfo=$item)"
    }

}
