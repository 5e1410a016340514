package unnamed

import dralalio.launcher.core.MainViewModel

abstract class ItemAdapterBase(
    protected val mainViewModel: MainViewModel
) {
    /**
     * Shared icon cache taken from the view model's icon manager when the adapter is built.
     */
    protected val iconCache = mainViewModel.iconManager.iconCache
    abstract fun createTile(item: ItemInfo): ShortcutItem
    abstract fun getItems(): List<ItemInfo>
    /**
     * No-op by default; subclasses override to react to a new item list.
     */
    open fun onItemsUpdated(itemInfoList: List<ItemInfo>) = Unit
}
