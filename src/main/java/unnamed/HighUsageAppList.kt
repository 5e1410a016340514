/*
 * Lists the most-used items without the pinned ones and decides for each item whether it gets a
 * tile. The list is rebuilt on construction, on item updates and on change flags 4 or 6. The
 * threshold comes from a stored count and is recalculated whenever setHighUsageCount stores a new
 * one.
 */
package unnamed

import dralalio.launcher.core.MainViewModel
import kotlin.math.roundToInt

class HighUsageAppList(mainViewModel: MainViewModel) : ItemAdapterBase(mainViewModel) {
    companion object {

    }

    private val blockedItems = mainViewModel.feedManager.mostUsedBlacklist
    private val hiddenItems = mainViewModel.feedManager.pinnedFeedData
    /**
     * The threshold is 7% of the stored count, rounded: a count of 100 gives 7, and the
     * Int.MAX_VALUE default gives a very large threshold.
     */
    private var highUsageThreshold = (mainViewModel.prefs.getInt("dralalio.launcher.key.HIGH_USAGE_COUNT_v2", Int.MAX_VALUE) * 0.07f).roundToInt()
    private val sortedItems: MutableList<ItemInfo> = arrayListOf()

    init {
        reloadItems()
    }

    private fun reloadItems() {
        sortedItems.clear()
        sortedItems.addAll(mainViewModel.feedManager.mostUsedFeedData.itemList())
        sortedItems.removeAll(hiddenItems.itemList())
    }

    // Shown when not blocked and either among the first free slots or used more often than the threshold.
    fun shouldShowItem(itemInfo: ItemInfo, position: Int) =
        position >= 0 && !blockedItems.contains(itemInfo) &&
                (position < 8 - hiddenItems.itemList().size || itemInfo.priority > highUsageThreshold)

    /**
     * With 3 pinned items, positions 0 to 4 are shown unless blocked, and position 6 is shown only
     * if its priority exceeds the threshold. Items missing from the list get -1 from indexOf and
     * are never shown.
     */
    override fun createTile(itemInfo: ItemInfo): BaseListItem? {
        val pos = sortedItems.indexOf(itemInfo)
        return if (shouldShowItem(itemInfo, pos)) {
            BaseListItem(mainViewModel, 0, 11, pos, itemInfo)
        } else null
    }

    override fun getItems(): List<ItemInfo> = sortedItems

    override fun onItemsUpdated(itemInfoList: List<ItemInfo>) {
        reloadItems()
    }

    fun onFlagChanged(changeFlags: Int) {
        when (changeFlags) {
            6, 4 -> {
                reloadItems()
            }
        }
    }

    fun setHighUsageCount(value: Int) {
        mainViewModel.prefs.edit().putInt("dralalio.launcher.key.HIGH_USAGE_COUNT_v2", value).apply()
        highUsageThreshold = (value * 0.07f).roundToInt()
    }

    /**
     * Returns the derived threshold, not the raw count that setHighUsageCount stores.
     */
    fun getHighUsageCount() =
        highUsageThreshold
}
