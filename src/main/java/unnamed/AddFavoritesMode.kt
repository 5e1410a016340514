package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.LayoutDimensions

/**
 * Screen that handles the 'Add favorites' mode.
 */
class AddFavoritesMode(mainViewModel: MainViewModel, private val firstStart: Boolean) :
        SelectItemInfoScreen(mainViewModel, 9, mainViewModel.itemHolder.itemStore.items), LayoutDimensions.DimensionsListener {
    /**
     * Only the first-start flow gets a default light wallpaper helper; otherwise none is used.
     */
    override val helper: WallpaperColors2? = if (firstStart) WallpaperColors2.defaultLight(mainViewModel.context) else null

    override fun isFirstStart(): Boolean = firstStart

    override fun createHeaderItem(): IconItem = DescriptionAction(mainViewModelRef, 1)

    fun addSelectedToFavorites() {
        if (firstStart) {
            // During first start, favorites are handled by completing setup rather than by editing
            // the item store.
            val firstStartManager = mainViewModelRef.setupProvider.get()
            if (firstStartManager != null) {
                firstStartManager.completeSetup()
            } else ToastUtil.logException(RuntimeException("firstStartManager == null"))
        } else {
            val list = mainViewModelRef.itemHolder.itemStore.mutableItems
            // Drops favorites that are no longer selected while keeping the order of the ones that
            // remain.
            list.retainAll(selectedItems)
            // Newly selected items are appended after the kept ones, and contains() prevents
            // duplicates.
            for (item in selectedItems) {
                if (!list.contains(item)) {
                    list.add(item)
                }
            }
            mainViewModelRef.itemHolder.itemStore.replaceItems(list)
            mainViewModelRef.screenRefresher.refresh()
        }
    }

    override fun submitItems(selectedItemInfoList: List<ItemInfo>) {
        val size = selectedItemInfoList.size
        // An empty selection and one with more than eight items each show a different screen
        // instead of saving.
        if (size == 0) {
            mainViewModelRef.screenController.show(9)
        } else if (size > 8) {
            mainViewModelRef.screenController.show(10)
        } else {
            addSelectedToFavorites()
        }
    }

    override val titleText: CharSequence
        get() {
            val size = selectedItems.size
            // Zero uses its own string, and other counts go through plurals, e.g. 3 gives the
            // plural form for 3.
            return if (size == 0) mainViewModelRef.context.getString(R.string.add_favorites_toolbar_nothing_selected) else mainViewModelRef.context.resources.getQuantityString(R.plurals.add_favorites_toolbar, size, size)
        }

    override fun refreshLayout() = updateIfNeeded()

    companion object
}
