package unnamed

import dralalio.launcher.core.MainViewModel

abstract class ItemListWidget(
    mainViewModel: MainViewModel,
    viewType: Int,
    pinButtonIds: Array<Int>
) : ItemListBase(mainViewModel, viewType, pinButtonIds) {
    /**
     * The list is reported only if the base class left it attached, so listeners never hear about
     * a detached widget.
     */
    override fun onAttached() {
        super.onAttached()

        if (isAttached)
            mainViewModel.itemChangeListener.onItemListChanged(this)
    }

    abstract val items: MutableList<ItemInfo>

    /**
     * Every add or remove notifies the listener, even when remove finds nothing to remove.
     */
    fun updateItem(itemInfo: ItemInfo, add: Boolean) {
        if (add)
            items.add(itemInfo)
        else
            items.remove(itemInfo)

        mainViewModel.itemChangeListener.onItemListChanged(this)
    }
}
