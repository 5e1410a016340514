/*
 * Routes item added, removed and updated callbacks, with their positions, into one
 * onPositionChanged hook, which does nothing unless overridden; observesFeed filters feeds by the
 * constructor's allowed ids.
 */
package unnamed

abstract class AbstractItemChangeListener(private val allowedTypes: Array<Int>?) : ItemListener {
    override fun onItemsUpdated(position: Int, oldItemInfoList: List<ItemInfo>, newItemInfoList: List<ItemInfo>) = onPositionChanged(position)

    /**
     * A null list observes every feed; otherwise only the listed feeds.
     */
    override fun observesFeed(feedId: Int) = allowedTypes == null || feedId in allowedTypes

    override fun onItemAdded(position: Int, itemInfo: ItemInfo) = onPositionChanged(position)

    open fun onPositionChanged(position: Int) {}

    override fun onItemRemoved(position: Int, itemInfo: ItemInfo) = onPositionChanged(position)
}
