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
     * Whether a dragged item may be dropped at this position.
     */
    fun canDrop(position: Int): Boolean
}
