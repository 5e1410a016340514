/*
 * Keeps the launcher's feed objects and the observers told about item changes. initFeeds must run
 * first, because every other method reads lateinit fields it sets. It builds the pinned,
 * blacklist, most-used, media and most-used-blacklist feeds, links their dependents and stores
 * them in feedDataList by feedId. onAppListChanged loads apps on a background dispatcher and then,
 * on the main thread, refills the most-used feed and passes every app to onItemsChanged. That
 * method strips removed items from each stored feed and the home widget, then notifies every
 * observer.
 */
package unnamed

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.LauncherUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FeedManager {
    private lateinit var mainViewModel: MainViewModel
    /**
     * Indexed by FeedData.feedId, so every registered feed id must be below 12.
     */
    lateinit var feedDataList: Array<FeedData?>
        private set
    lateinit var blacklist: Blacklist
    lateinit var mostUsedFeedData: FeedData
    lateinit var mediaFeedData: FeedData
    lateinit var pinnedFeedData: FeedData
    lateinit var mostUsedBlacklist: FeedData
    lateinit var homeWidget: HomeWidget
    val feedObservers = mutableListOf<ItemListener>()

    fun createMediaFeed(itemInfo: ItemInfo): FeedData? {
        val packedKey = itemInfo.infoId
        return if (packedKey.column == 0 || packedKey.column == 2) {
            // Only columns 0 and 2 give a feed. Page keys read for the packed key are turned into
            // items by saveStore and seed the new feed; other columns return null.
            val excludePageList = mainViewModel.database.pageDao.getPageKeys(packedKey.toPacked(), 1)
            FeedData(packedKey.toPacked(), 1, mainViewModel, mainViewModel.saveStore.resolveItems(excludePageList))
        } else {
            null
        }
    }

    fun initFeeds(mainViewModel: MainViewModel) {
        this.mainViewModel = mainViewModel
        // Twelve slots, so ids 0 to 11 fit. The feeds set up here use ids 4, 6, 1 and 7, plus
        // whatever id Blacklist carries.
        feedDataList = arrayOfNulls(12)
        pinnedFeedData = FeedData(4, 0, mainViewModel)
        blacklist = Blacklist(mainViewModel)
        mostUsedFeedData = FeedData(6, 0, mainViewModel)
        mediaFeedData = FeedData(1, 0, mainViewModel)
        mostUsedBlacklist = FeedData(7, 0, mainViewModel)
        homeWidget = HomeWidget(mainViewModel, 5, 0)

        mediaFeedData.setDependents(listOf(mostUsedBlacklist, blacklist))
        pinnedFeedData.setDependents(listOf(mediaFeedData, mostUsedBlacklist))
        mostUsedBlacklist.setDependents(listOf(mediaFeedData, pinnedFeedData, blacklist))
        blacklist.setDependents(mutableListOf(pinnedFeedData, mostUsedFeedData))
        // homeWidget is not stored in this array, so onItemsChanged removes items from it in a
        // separate call.
        listOf(pinnedFeedData, blacklist, mostUsedFeedData, mediaFeedData, mostUsedBlacklist).forEach(::registerFeedData)
    }

    fun registerFeedData(feedData: FeedData) {
        // A later feed with the same id replaces the earlier one, and an id of 12 or more throws
        // an out-of-bounds exception.
        feedDataList[feedData.feedId] = feedData
    }

    fun addFeedObserver(feedObserver: ItemListener) {
        // Screens register again on each entry; an observer already listed is kept once.
        if (feedObservers.none { it === feedObserver }) feedObservers.add(feedObserver)
    }

    fun removeFeedObserver(feedObserver: ItemListener) {
        feedObservers.removeAll { it === feedObserver }
    }

    fun onAppListChanged() {
        GlobalScope.launch {
            val appList = withContext(LauncherUtils.dispatcher) {
                mainViewModel.saveStore.clearCache()
                mainViewModel.saveStore.getItems(mainViewModel)
            }
            withContext(Dispatchers.Main) {
                // Blacklisted apps are left out and the rest are sorted by priority, highest
                // first. Every app is then reported as updated, with no additions or removals, so
                // the removal pass is skipped.
                mostUsedFeedData.setItems(appList.filter { !blacklist.contains(it) }.sortedByDescending { it.priority })
                onItemsChanged(emptyList(), appList, emptyList())
            }
        }
    }

    fun onItemsChanged(addedItemInfoList: List<ItemInfo>, updatedItemInfoList: List<ItemInfo>, removedItemInfoList: List<ItemInfo>) {
        if (removedItemInfoList.isNotEmpty()) {
            // Empty slots are skipped through the safe call, so unregistered ids do no harm.
            for (feedData in feedDataList) {
                feedData?.removeItems(removedItemInfoList)
            }
            homeWidget.removeItems(removedItemInfoList)
        }
        // The observers are iterated over a copy, so an observer can add or remove itself during
        // its callback without changing the list in use.
        for (observer in feedObservers.toList()) {
            observer.onListsUpdated(addedItemInfoList, updatedItemInfoList, removedItemInfoList)
        }
    }

    fun onWidgetItemChanged(widgetItemInfo: WidgetItemInfo) {
        // The changed item is not examined; the whole widget is refreshed.
        homeWidget.refresh(null)
    }
}
