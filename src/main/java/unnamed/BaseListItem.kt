package unnamed

import dralalio.launcher.core.MainViewModel

/**
 * Tile of one ItemInfo taken from a source list: id names the list, parentId the item's position
 * in it.
 */
open class BaseListItem(
    mainViewModel: MainViewModel,
    viewType: Int,
    val id: Int,
    val parentId: Int,
    item: ItemInfo
) : ItemInfoHsi(mainViewModel, viewType, item), SwipeItem, Ranked {

    /**
     * The level is stored as the view type.
     */
    override fun setLevel(level: Int) = setViewType(level)

    /** After the clock (1, 3), the widget (2) and media (4), grouped by source list. */
    override fun rank() = 10 + id

    /**
     * Within one source list, items order by their position in that list.
     */
    override fun weight() = parentId
}
