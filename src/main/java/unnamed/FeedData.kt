package unnamed

import android.os.Handler
import android.os.Looper
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.LauncherUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * One ordered list of items (favourites, hidden apps, music apps, ...), kept in the Feed table
 * under (feedId, page). Adding an item here takes it out of the dependent feeds, and every change
 * is reported to the feed observers that accept this feed type.
 */
open class FeedData(val feedId: Int, val page: Int, mainViewModel: MainViewModel, items: List<ItemInfo> = emptyList()) :
    FeedItemAdapter(mainViewModel, 1, feedId) {
    /**
     * A copy, so later changes to the caller's list do not reach this feed. Guarded by
     * synchronized(items).
     */
    private val items = ArrayList(items)
    private var dependents: List<FeedData> = emptyList()

    /** The most-used feed (6) is computed from launch counts; the others are stored. */
    open val isActive: Boolean get() = feedId != 6

    val title: String get() = "$feedId/$page"

    /**
     * A snapshot, so callers can iterate while other threads edit the feed.
     */
    fun itemList(): List<ItemInfo> = synchronized(items) { ArrayList(items) }

    fun contains(itemInfo: ItemInfo) = synchronized(items) { items.contains(itemInfo) }

    fun setDependents(feeds: List<FeedData>) {
        dependents = feeds
    }

    fun add(itemInfo: ItemInfo) = addItems(listOf(itemInfo))

    fun remove(itemInfo: ItemInfo) = removeItems(listOf(itemInfo))

    override fun addItems(itemInfos: List<ItemInfo>) {
        // Items already present are skipped, so duplicates never enter. A call made only of
        // duplicates saves and reports nothing.
        val added = synchronized(items) { itemInfos.filter { !items.contains(it) }.also { items.addAll(it) } }
        if (added.isEmpty()) return
        // An item is kept in only one of these feeds: adding it here removes it from each
        // dependent.
        for (feed in dependents) feed.removeItems(added)
        save()
        onMain { for (observer in observers()) added.forEach { observer.onItemAdded(feedId, it) } }
    }

    override fun removeItems(itemInfos: List<ItemInfo>) {
        // Items not present are ignored. If none were present, nothing is saved or reported.
        val removed = synchronized(items) { itemInfos.filter { items.remove(it) } }
        if (removed.isEmpty()) return
        save()
        onMain { for (observer in observers()) removed.forEach { observer.onItemRemoved(feedId, it) } }
    }

    override fun setItems(itemInfos: List<ItemInfo>) {
        val old = itemList()
        synchronized(items) {
            items.clear()
            // distinct drops repeats, and each item keeps the place of its first occurrence.
            items.addAll(itemInfos.distinct())
        }
        for (feed in dependents) feed.removeItems(itemInfos)
        // The comparison uses the given list, not the de-duplicated one. A list with repeats is
        // therefore saved even when the content is unchanged.
        if (old != itemInfos) save()
        val new = itemList()
        // old and new are both snapshots, so observers see a fixed before and after.
        onMain { for (observer in observers()) observer.onItemsUpdated(feedId, old, new) }
    }

    override fun hasMoreItems() = synchronized(items) { items.isNotEmpty() }

    private fun observers() = feedManager.feedObservers.filter { it.observesFeed(feedId) }

    /** Observers touch views, so they hear of changes on the main thread (at once when on it). */
    protected fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }

    /**
     * Writes the whole list, in order, off the main thread. Each write reads the list when it
     * runs, one feed write at a time, so the last write leaves the latest list.
     */
    private fun save() {
        // Feed 6 is computed from launch counts, so nothing is written for it.
        if (!isActive) return
        GlobalScope.launch(LauncherUtils.dispatcher) {
            synchronized(feedManager) {
                try {
                    mainViewModel.database.pageDao.setPageKeys(feedId, page, itemList().map { it.infoId })
                } catch (e: Exception) {
                    // Errors are reported, not thrown. The in-memory list stays changed even if
                    // the write fails.
                    ErrorReporter.report(e)
                }
            }
        }
    }
}
