package unnamed

import androidx.recyclerview.widget.RecyclerView
import unnamed.TileAdapter.TileViewHolder

/**
 * What the list's attach, drag and swipe handling asks of a tile adapter.
 */
interface TileInteractionListener : TileListener {
    fun onViewAttached(viewHolder: TileViewHolder)
    fun bindItem(viewHolder: TileViewHolder, position: Int)
    fun updateStateIcon(viewHolder: TileViewHolder, add: Boolean)
    fun canMoveItem(from: Int, to: Int): Boolean
    fun canSwipeItem(hsi: IconItem): Boolean
    fun onDetach(viewHolder: RecyclerView.ViewHolder)
    fun onDismissed(viewHolder: TileViewHolder)
    /**
     * Null for holders without an item; TileTouchCallback then allows them neither drag nor swipe.
     */
    fun getItem(viewHolder: RecyclerView.ViewHolder): IconItem?
}
