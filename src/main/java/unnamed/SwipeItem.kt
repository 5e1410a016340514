package unnamed

/**
 * A tile that a notification row can wrap: it hands over its item and view type, and takes the
 * view type to show at as its level.
 */
interface SwipeItem : ItemProvider {
    override val item: ItemInfo
    fun getViewType(): Int
    /**
     * The level is a view type, as returned by getViewType.
     */
    fun setLevel(level: Int)
}
