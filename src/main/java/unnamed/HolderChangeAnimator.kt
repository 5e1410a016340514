/*
 * RecyclerView item animator with a 120 ms change duration. It skips the change animation when a
 * media or clock holder is rebound in place, and it lets reorderable tile holders be reused on
 * update.
 */
package unnamed

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

class HolderChangeAnimator : DefaultItemAnimator() {
    init {
        changeDuration = 120L
    }

    override fun animateChange(oldHolder: RecyclerView.ViewHolder, newHolder: RecyclerView.ViewHolder, fromLeft: Int, fromTop: Int, toLeft: Int, toTop: Int): Boolean {
        // Finishing the change right away and returning false tells RecyclerView that no animation
        // was queued for this holder. Other pairs get the default animation.
        return if (newHolder === oldHolder && (oldHolder is MediaViewHolder || oldHolder is ClockViewHolder)) {
            dispatchChangeFinished(oldHolder, true)
            false
        } else {
            super.animateChange(oldHolder, newHolder, fromLeft, fromTop, toLeft, toTop)
        }
    }

    override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
        // Every holder must be a TileAdapter.TileViewHolder, or the cast throws. Reorderable tiles
        // always reuse their holder; other tiles follow the default rule.
        return (viewHolder as TileAdapter.TileViewHolder).isReorderable || super.canReuseUpdatedViewHolder(viewHolder)
    }

    companion object
}
