package unnamed

import dralalio.launcher.core.MainViewModel

/**
 * The desktop tiles of one feed list, in the list's order: the favourites.
 */
open class PagerProvider @JvmOverloads constructor(
        mainViewModel: MainViewModel,
        private val feed: FeedData = mainViewModel.feedManager.pinnedFeedData,
        private val sourceId: Int = 4
) : ItemAdapterBase(mainViewModel) {
    /**
     * A snapshot; only onPageChanged for this feed refreshes it.
     */
    private var items: List<ItemInfo> = feed.itemList()

    /**
     * Rereads the list when the feed of the given type changed.
     */
    fun onPageChanged(feedType: Int) {
        // Changes to other feeds are ignored.
        if (feedType == feed.feedId) items = feed.itemList()
    }

    override fun createTile(item: ItemInfo): BaseListItem? {
        // Items no longer in the list get no tile, so the desktop drops them.
        val index = items.indexOf(item)
        // The item's list position becomes the tile's index.
        return if (index < 0) null else BaseListItem(mainViewModel, 0, sourceId, index, item)
    }

    override fun getItems(): List<ItemInfo> = items
}
