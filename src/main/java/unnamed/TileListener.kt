package unnamed

import android.view.View
import unnamed.TileAdapter.TileViewHolder

/**
 * Wires a holder's views to the adapter's click and long-click handling.
 */
interface TileListener {
    /**
     * Click handling goes on the given view, which need not be the holder's root.
     */
    fun attachClickListener(holder: TileViewHolder, view: View)
    fun attachLongClick(holder: TileViewHolder, view: View)
}
