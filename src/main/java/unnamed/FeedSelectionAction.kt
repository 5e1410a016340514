/*
 * Offers a selection screen over the feed's items, leaving the target item and type-3 shortcuts
 * unselectable. It writes the chosen items back into the feed and returns to the screen that was
 * current when this one was built.
 */
package unnamed

import dralalio.launcher.core.MainViewModel

class FeedSelectionAction(mainViewModel: MainViewModel, private val targetItem: ItemInfo,
                          private val feedData: FeedData)
    : SelectItemInfoScreen(mainViewModel, 17, feedData.itemList()) {

    override fun createHeaderItem(): IconItem? {
        return null
    }

    override fun isSelectable(itemInfo: ItemInfo): Boolean {
        // Every item other than the target itself and a ShortcutItemInfo of type 3 can be
        // selected.
        return itemInfo != targetItem && (itemInfo !is ShortcutItemInfo || itemInfo.type != 3)
    }

    override fun submitItems(selectedItemInfoList: List<ItemInfo>) {
        feedData.setItems(selectedItemInfoList)
        mainViewModelRef.screenManager.showScreen(launcherState)
    }

    /**
     * Read once during construction, so submitItems shows this stored screen rather than whatever
     * is current at submit time.
     */
    private val launcherState = mainViewModel.screenManager.currentLauncherScreen
}
