/*
 * Screen base that tracks checked items and rebinds the toolbar state to itself after every
 * selection change, and on scrollbar attach only while active; load defers to updateIfNeeded.
 */
package unnamed

import dralalio.launcher.core.MainViewModel

abstract class ItemListWidget(
    mainViewModel: MainViewModel,
    viewType: Int,
    pinButtonIds: Array<Int>
) : UpdateAllAsyncScreen(mainViewModel, viewType, pinButtonIds) {
    override fun attachToScrollbar() {
        super.attachToScrollbar()

        if (isActive())
            mainViewModelRef.toolbarState.bindScreen(this)
    }

    abstract val checkedItems: MutableList<ItemInfo>

    override fun load() = updateIfNeeded()

    fun updateItem(itemInfo: ItemInfo, add: Boolean) {
        if (add)
            checkedItems.add(itemInfo)
        else
            checkedItems.remove(itemInfo)

        mainViewModelRef.toolbarState.bindScreen(this)
    }
}
