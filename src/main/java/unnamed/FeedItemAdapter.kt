/*
 * Base for feed adapters that hold item infos for one view type and span count. The single-item
 * helpers wrap their argument in a list and forward it to the abstract bulk operations.
 */
package unnamed

import dralalio.launcher.core.MainViewModel

abstract class FeedItemAdapter(
    protected val mainViewModel: MainViewModel,
    val spanCount: Int,
    val viewType: Int
) {
    protected val feedManager = mainViewModel.feedManager
    abstract fun setItems(itemInfos: List<ItemInfo>)
    fun setItem(item: ItemInfo?) {
        // A null item passes an empty list to setItems.
        setItems(listOfNotNull(item))
    }

    abstract fun removeItems(itemInfos: List<ItemInfo>)

    fun removeItem(itemInfo: ItemInfo) {
        removeItems(listOf(itemInfo))
    }

    abstract fun addItems(itemInfos: List<ItemInfo>)
    fun addItem(itemInfo: ItemInfo) {
        addItems(listOf(itemInfo))
    }

    abstract fun hasMoreItems(): Boolean
}
