package unnamed

/**
 * Callbacks for changes to a positioned list of items.
 */
interface ItemListener {
    fun onItemAdded(position: Int, item: ItemInfo)
    fun onItemRemoved(position: Int, item: ItemInfo)
    fun onItemsUpdated(position: Int, oldItems: List<ItemInfo>, newItems: List<ItemInfo>)
    fun onListsUpdated(oldItems: List<ItemInfo>, oldHeader: List<ItemInfo>, newItems: List<ItemInfo>)
    /**
     * Whether this listener hears the changes of the feed with this id.
     */
    fun observesFeed(feedId: Int): Boolean
}
