/*
 * Adapts an ItemTouchHelper to the tile adapter behind TileInteractionListener. Movement flags
 * come from the holder, and the listener allows or refuses each move. A swipe is reported first to
 * the item and then to the listener as a dismissal.
 */
package unnamed

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.core.MainViewModel

/**
 * Drag and swipe of a tile list: dismissible holders swipe sideways and reorderable ones drag,
 * besides the directions given; a swiped tile hears state 16 through its PositionListener.
 */
class TileTouchCallback(
    private val mainViewModel: MainViewModel,
    private val dragDirs: Int,
    private val swipeDirs: Int,
    private val listener: TileInteractionListener
) : ItemTouchHelper.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // When getItem returns null the flags are 0, so ItemTouchHelper starts neither a drag nor
        // a swipe on that holder.
        if (listener.getItem(viewHolder) == null) return 0
        // Any holder that has an item must be a TileViewHolder here, or the cast throws.
        val holder = viewHolder as TileAdapter.TileViewHolder
        // A dismissible SwipeDismissViewHolder swipes both ways; any other holder, including one
        // that is not dismissible, takes swipeDirs from the constructor.
        val swipe = if (holder is TileAdapter.SwipeDismissViewHolder && holder.isDismissible) ItemTouchHelper.START or ItemTouchHelper.END else swipeDirs
        val drag = if (holder.isReorderable()) ItemTouchHelper.UP or ItemTouchHelper.DOWN else dragDirs
        return makeMovementFlags(drag, swipe)
    }

    /**
     * The listener's answer tells ItemTouchHelper whether the dragged holder moved to the target's
     * position.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean =
        listener.canMoveItem(viewHolder.adapterPosition, target.adapterPosition)

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        (listener.getItem(viewHolder) as? PositionListener)?.onPositionChanged(viewHolder.adapterPosition, 16)
        listener.onDismissed(viewHolder as TileAdapter.TileViewHolder)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // super.clearView resets the view's drag and swipe translation; onDetach then hands the
        // released holder to the listener.
        super.clearView(recyclerView, viewHolder)
        listener.onDetach(viewHolder)
    }
}
