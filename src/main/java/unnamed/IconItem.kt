package unnamed

import android.content.Context
import android.view.View
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.IdGenerator
import unnamed.TileAdapter.TileViewHolder

/**
 * One row of the launcher's tile list. The adapter asks it for its view type and stable id, binds
 * it to a holder of that type and hands it the holder's clicks.
 */
abstract class IconItem @JvmOverloads constructor(
    val mainViewModel: MainViewModel,
    private var type: Int,
    open val stableId: Long = IdGenerator.nextDynamicId()
) {
    val context: Context get() = mainViewModel.context

    val screenManager: LauncherScreenManager get() = mainViewModel.screenManager

    var flags: Int = 0
        protected set

    /** Bit 4 hides the label. */
    var state: Int = 0

    open val section: ScrollSection = ScrollSection(0)

    open fun getViewType(): Int = type

    fun setViewType(viewType: Int) {
        type = viewType
    }

    fun setLabelsHidden(hidden: Boolean) {
        // Only the bit with value 4 changes; all other state bits are kept.
        state = if (hidden) state or 4 else state and 4.inv()
    }

    open fun bindViewHolder(viewHolder: TileViewHolder) {
        // The header binds first, then the item. Subclasses may override either step or this
        // method.
        bindHeader(viewHolder)
        bindItem(viewHolder)
    }

    open fun bindHeader(viewHolder: TileViewHolder) {}

    protected open fun bindItem(viewHolder: TileViewHolder) {}

    open fun bindPosition(adapterPosition: Int, position: Int) {}

    open fun onItemClick(viewHolder: TileViewHolder, v: View) {}

    open fun onLongClick(viewHolder: TileViewHolder, v: View): Boolean = false

    /**
     * The same stableId marks the same row to the list diff, even when its content changed.
     */
    open fun isSameItem(other: IconItem): Boolean = stableId == other.stableId

    /**
     * Uses equals, which is identity unless a subclass overrides it. A rebuilt object then counts
     * as changed and is rebound.
     */
    open fun isContentSame(other: IconItem): Boolean = this == other
}
