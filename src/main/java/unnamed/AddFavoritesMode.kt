/*
 * Selection screen seeded with the current pinned items, where the user picks favorites.
 * submitItems checks how many are picked and either posts a home event or commits through
 * addSelectedToFavorites. On first start, committing completes setup through the loader and leaves
 * the pinned items untouched. Otherwise the pinned list is rebuilt from the checked items and the
 * home screen is shown.
 */
package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.LayoutDimensions

/**
 * Screen that handles the 'Add favorites' mode.
 */
class AddFavoritesMode(mainViewModel: MainViewModel, private val firstStart: Boolean) :
        SelectItemInfoScreen(mainViewModel, 9, mainViewModel.feedManager.pinnedFeedData.itemList()), LayoutDimensions.DimensionsListener {
    override val actionBar: ColorScheme? = if (firstStart) ColorScheme.defaultLight(mainViewModel.context) else null

    fun isFirstStart(): Boolean = firstStart

    override fun createHeaderItem(): IconItem = DescriptionAction(mainViewModelRef, 1)

    fun addSelectedToFavorites() {
        if (firstStart) {
            val firstStartManager = mainViewModelRef.launcherState.loader
            if (firstStartManager != null) {
                firstStartManager.completeSetup()
            } else ErrorReporter.report(RuntimeException("firstStartManager == null"))
        } else {
            // Pinned items that are still checked keep their order, and newly checked ones are
            // appended. For example, pinned [A, B, C] with checked [C, D] becomes [C, D].
            val list = mainViewModelRef.feedManager.pinnedFeedData.itemList().toMutableList()
            list.retainAll(checkedItems)
            for (item in checkedItems) {
                if (!list.contains(item)) {
                    list.add(item)
                }
            }
            mainViewModelRef.feedManager.pinnedFeedData.setItems(list)
            mainViewModelRef.screenManager.switchToHomeScreen()
        }
    }

    override fun submitItems(selectedItemInfoList: List<ItemInfo>) {
        val size = selectedItemInfoList.size
        // Zero selections post event 9 and more than eight post event 10, so only one to eight
        // items are committed.
        if (size == 0) {
            mainViewModelRef.homeState.postEvent(9)
        } else if (size > 8) {
            mainViewModelRef.homeState.postEvent(10)
        } else {
            addSelectedToFavorites()
        }
    }

    override val title: CharSequence
        get() {
            val size = checkedItems.size
            return if (size == 0) mainViewModelRef.context.getString(R.string.add_favorites_toolbar_nothing_selected) else mainViewModelRef.context.resources.getQuantityString(R.plurals.add_favorites_toolbar, size, size)
        }

    override fun refreshLayout() = updateIfNeeded()

    companion object
}
