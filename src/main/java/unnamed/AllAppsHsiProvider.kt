package unnamed

import dralalio.launcher.core.MainViewModel

class AllAppsHsiProvider(viewModel: MainViewModel) : ItemProvider(viewModel) {

    private val itemRepository = viewModel.dataProvider.itemRepository

    override fun createTile(item: ItemInfo): ShortcutItem? {
        val index = itemRepository.indexOf(item)
        Log.log("requestHSI: %s index: %s", item, index)
        // A negative index means the repository does not hold the item, so no tile is made.
        return if (index < 0) null else ShortcutItem(mainViewModel, 0, 8, index, item)
    }

    override fun getItems(): List<ItemInfo> {
        return itemRepository.items
    }
}
