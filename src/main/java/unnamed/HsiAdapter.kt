/*
 * Shows pinned and shortcut items in a RecyclerView through a SortedList, whose callbacks forward
 * each insert, change, remove and move as the matching adapter notification. Both lists are joined
 * and replace the sorted contents once at construction and again whenever either setter runs. When
 * both lists are empty, a single EmptyHsi placeholder is shown instead. Display order comes from
 * the comparator, not from list order. Clicks and long presses look up the item at the holder's
 * current adapter position, and moving and swiping are always refused.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import dralalio.launcher.core.MainViewModel
import unnamed.TileAdapter.TileViewHolder

class HsiAdapter(private val mainViewModel: MainViewModel, subAction: SubActionManager.SubAction, shortcutList: List<IconItem>) :
        RecyclerView.Adapter<TileViewHolder>(),
        TileInteractionListener {

    private var shortcutList: List<IconItem> = shortcutList

    private var pinnedList: List<IconItem> = listOf()

    /**
     * SortedList uses areItemsTheSame to match entries across replaceAll and areContentsTheSame to
     * decide whether a matched entry gets an onChanged notification.
     */
    private val sortedList: SortedList<IconItem> = SortedList(IconItem::class.java, object : SortedList.Callback<IconItem>() {
        override fun onInserted(position: Int, count: Int) {
            notifyItemRangeInserted(position, count)
        }

        override fun onChanged(position: Int, count: Int) {
            notifyItemRangeChanged(position, count)
        }

        override fun areContentsTheSame(oldItem: IconItem, newItem: IconItem): Boolean {
            return oldItem.isContentSame(newItem)
        }

        override fun areItemsTheSame(item1: IconItem, item2: IconItem): Boolean {
            return item1.isSameItem(item2)
        }

        // Sorts by rank, then by weight (the position). Both items must be Ranked, or the cast
        // throws ClassCastException.
        override fun compare(o1: IconItem, o2: IconItem): Int {
            o1 as Ranked
            o2 as Ranked
            // Subtraction gives ascending order: rank 1 sorts before rank 3 because 1 - 3 = -2,
            // and equal ranks fall through to weight.
            val rank = o1.rank() - o2.rank()
            if (rank != 0) return rank
            return o1.weight() - o2.weight()
        }

        override fun onRemoved(position: Int, count: Int) {
            notifyItemRangeRemoved(position, count)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            notifyItemMoved(fromPosition, toPosition)
        }
    })

    /**
     * Initializers and init blocks run in declaration order, so this must stay below sortedList;
     * placed earlier, updateList would touch an uninitialized list.
     */
    init {
        updateList()
    }

    override fun getItemViewType(position: Int): Int {
        return sortedList[position].getViewType()
    }

    override fun onViewAttached(viewHolder: TileViewHolder) {
    }

    override fun onDismissed(viewHolder: TileViewHolder) {
    }

    override fun onDetach(viewHolder: RecyclerView.ViewHolder) {
    }

    override fun canMoveItem(from: Int, to: Int): Boolean {
        return false
    }

    override fun canSwipeItem(hsi: IconItem): Boolean {
        return false
    }

    override fun attachLongClick(viewHolder: TileViewHolder, view: View) {
        view.setOnLongClickListener { v ->
            val position = viewHolder.adapterPosition
            // Returns false without calling the item when the holder has no position, so the long
            // press is not consumed.
            position != RecyclerView.NO_POSITION && sortedList[position].onLongClick(viewHolder, v)
        }
    }

    fun clearState() {
    }

    override fun bindItem(viewHolder: TileViewHolder, position: Int) {
        val adapterPosition = viewHolder.adapterPosition
        // The item is looked up by the holder's current adapterPosition, which is skipped when
        // NO_POSITION, while the bind position is passed along alongside it.
        if (adapterPosition == RecyclerView.NO_POSITION) return
        sortedList[adapterPosition]?.apply {
            bindPosition(adapterPosition, position)
        }
    }

    override fun updateStateIcon(viewHolder: TileViewHolder, value: Boolean) {
    }

    override fun attachClickListener(viewHolder: TileViewHolder, view: View) {
        view.setOnClickListener { v ->
            getItem(viewHolder)?.apply {
                onItemClick(viewHolder, v)
            }
        }
    }

    override fun onBindViewHolder(holder: TileViewHolder, position: Int) {
        sortedList[position].bindViewHolder(holder)
    }

    fun addItem(hsiToShow: IconItem) {
        // Inserting one item places it where the comparator says and fires onInserted at that
        // index.
        sortedList.addAll(hsiToShow)
    }

    override fun getItem(viewHolder: RecyclerView.ViewHolder): IconItem? {
        val position = viewHolder.adapterPosition
        // The size check guards against a stale position left after the list shrank.
        return if (position == RecyclerView.NO_POSITION || position >= sortedList.size()) {
            null
        } else sortedList[position]
    }

    fun hasPinnedItems(): Boolean {
        return pinnedList.isNotEmpty()
    }

    fun setPinnedList(newHsiList: List<IconItem>) {
        pinnedList = newHsiList
        updateList()
    }

    fun setShortcutList(newHsiList: List<IconItem>) {
        shortcutList = newHsiList
        updateList()
    }

    private fun updateList() {
        // Pinned items come first here, but the SortedList still reorders everything by rank and
        // weight.
        var list = pinnedList + shortcutList
        if (list.isEmpty()) {
            list = listOf(EmptyHsi(mainViewModel))
        }
        // replaceAll compares against the current contents, so only the differences are reported
        // through the callbacks above.
        sortedList.replaceAll(list)
    }

    override fun getItemCount(): Int {
        return sortedList.size()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TileViewHolder {
        return TileAdapter.createViewHolder(mainViewModel, this@HsiAdapter, parent, viewType)
    }

}
