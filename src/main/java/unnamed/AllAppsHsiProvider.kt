/*
 * Turns a stored item into a list tile whose position is the item's index in the save store's
 * list; items the store lacks get no tile.
 */
package unnamed

import dralalio.launcher.core.MainViewModel

class AllAppsHsiProvider(viewModel: MainViewModel) : ItemAdapterBase(viewModel) {

    private val itemRepository = viewModel.saveStore

    override fun createTile(item: ItemInfo): BaseListItem? {
        val index = itemRepository.getItems(mainViewModel).indexOf(item)
        Log.log("requestHSI: %s index: %s", item, index)
        // The third argument is that store index, so a tile keeps its full-list position.
        return if (index < 0) null else BaseListItem(mainViewModel, 0, 8, index, item)
    }

    override fun getItems(): List<ItemInfo> {
        return itemRepository.getItems(mainViewModel)
    }
}
