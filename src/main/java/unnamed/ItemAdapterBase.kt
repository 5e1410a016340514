/*
 * Base for adapters that list item infos and build a tile, or null, for each item.
 */
package unnamed

import dralalio.launcher.core.MainViewModel

abstract class ItemAdapterBase(
    protected val mainViewModel: MainViewModel
) {
    abstract fun createTile(item: ItemInfo): BaseListItem?
    abstract fun getItems(): List<ItemInfo>
    open fun onItemsUpdated(itemInfoList: List<ItemInfo>) = Unit
}
