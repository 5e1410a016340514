/*
 * Builds the result list shown while a search query is typed. setQuery and onComplete each change
 * state that updateHSIListAndScrollbarAsync reads and then call refresh(). An empty query gives a
 * list of stored sesame shortcuts. Otherwise the list is built on a background dispatcher from
 * matched app labels, pinned items, shortcut search results and web suggestions. Shortcut items
 * pass through an LRU cache keyed by shortcut id, so a repeated shortcut keeps its item and id.
 * pause saves the query to history and clears it.
 */
package unnamed

import android.text.TextUtils
import android.util.LruCache
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.LauncherUtils
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import ninja.sesame.lib.bridge.v1.SearchResults
import ninja.sesame.lib.bridge.v1.SesameShortcut
import ninja.sesame.lib.bridge.v1.SuggestOnComplete
import java.util.concurrent.atomic.AtomicInteger

class SearchScreen(
        mainViewModel: MainViewModel
) : UpdateAllAsyncScreen(mainViewModel, 5, arrayOf(9)), SuggestOnComplete {
    /**
     * Latest SearchResults accepted by onComplete. Its suggestions are used only while its
     * queryTerm equals the normalized current query.
     */
    private var lastResults: SearchResults? = null
    private val searchable = true

    /**
     * An empty string selects the shortcut-only list. pause resets it to empty after saving it.
     */
    private var queryString = ""

    // data items
    private val shortcutSource = BaseItem(mainViewModel, mainViewModel.heightUtil.contentPadding)
    private val appDataSource = mainViewModel.feedManager

    // Must always check the cache BEFORE creating
    private val resultCache = LruCache<String, SesameShortcutItem>(10)
    /**
     * The first id handed out is 1, because incrementAndGet runs before the value is returned.
     */
    private val counter = AtomicInteger(0)
    private fun nextId(): Int = counter.incrementAndGet()

    private val searchEngine = LabelProvider(mainViewModel)

    /**
     * A shortcut with a null id yields null, and every caller skips null instead of adding it.
     */
    private fun toItem(shortcut: SesameShortcut): SesameShortcutItem? {
        if (shortcut.id == null) {
            return null
        }
        var item = resultCache[shortcut.id]
        if (item != null) {
            return item
        }
        item = SesameShortcutItem(mainViewModelRef, shortcut, nextId())
        resultCache.put(shortcut.id, item)
        return item
    }

    /**
     * The rank is where the query starts in normalizedLabel, and a lower rank sorts first.
     * Example: query "ma" ranks "maps" 0 and "gmail" 1. With prefixOnly, "gmail" is rejected, so
     * every match found that way has rank 0.
     */
    private fun matchItem(itemInfo: ItemInfo, query: String, prefixOnly: Boolean): RankedItem? {
        if (prefixOnly) {
            if (!itemInfo.normalizedLabel.startsWith(query)) {
                return null
            }
        }
        val indexOf = itemInfo.normalizedLabel.indexOf(query)
        return if (indexOf != -1) {
            RankedItem(itemInfo, indexOf)
        } else {
            null
        }
    }

    override val title: CharSequence
        get() = queryString

    override fun load() {}

    val isQueryEmpty: Boolean
        get() = queryString.isEmpty()

    /**
     * The empty-query branch returns an empty list with no shortcutSource when there are no sesame
     * shortcuts. Otherwise items are replaced and then filled through mutableItems.
     */
    override suspend fun updateHSIListAndScrollbarAsync() {
        if (queryString.isEmpty()) {
            val shortcuts = mainViewModelRef.shortcutManager.getSesameShortcuts()
            if (shortcuts.isEmpty()) {
                items = ArrayList<IconItem>(0)
                return
            }
            items = ArrayList<IconItem>(shortcuts.size)
            mutableItems.add(shortcutSource)
            // topHit stays true only until something follows shortcutSource, so only the first
            // shortcut that converts is flagged 1. A shortcut that converts to null does not use
            // up the top slot.
            val threshold = mutableItems.size
            for (shortcut in shortcuts) {
                val topHit = mutableItems.size == threshold
                val item = toItem(shortcut)
                if (item != null) mutableItems.add(SearchResultItem(mainViewModelRef,
                        item,
                        if (topHit) 1 else 0))
            }
            return
        }
        // Copied to a local before the background work, so an onComplete that arrives meanwhile
        // cannot change which results this pass uses.
        val lastWebResults: SearchResults? = lastResults
        val query = searchEngine.normalize(queryString)
        val newHsiList = withContext(LauncherUtils.dispatcher) {
            val includeTermSuggestions: Boolean = mainViewModelRef.settings.searchSettings().includeSuggestions()
            // True only when the stored web results belong to this exact normalized query.
            val suggestionsReady = lastWebResults?.queryTerm == query
            // One-character queries match by label prefix only and skip the shortcut search
            // entirely.
            val singleCharTerm = query.length == 1
            // Blacklisted items never reach matching.
            val appCache = mainViewModelRef.saveStore.getItems(mainViewModelRef).filter { !appDataSource.blacklist.contains(it) }
            val rankedApps: MutableList<RankedItem> = ArrayList(appCache.size)
            for (app in appCache) {
                val ranked: RankedItem? = matchItem(app, query, singleCharTerm)
                if (ranked != null) {
                    rankedApps.add(ranked)
                }
            }
            // Ascending by match position, so earlier matches come first.
            rankedApps.sort()
            val pinnedCache = appDataSource.pinnedFeedData.itemList()
            val rankedAppsPinned: MutableList<RankedItem> = ArrayList(pinnedCache.size)
            for (pinned in pinnedCache) {
                if (pinned in appCache) continue // listed among the apps already
                val ranked: RankedItem? = matchItem(pinned, query, singleCharTerm)
                if (ranked != null) {
                    rankedAppsPinned.add(ranked)
                }
            }
            rankedAppsPinned.sort()
            // When the coroutine is cancelled, the block returns null here or after the search,
            // and items keeps its previous list.
            if (!isActive) {
                return@withContext null
            }
            // This screen is passed as the SuggestOnComplete callback only when term suggestions
            // are enabled and none are stored for this query. The suggestions then arrive later
            // through onComplete, which triggers another pass.
            val newResults: SearchResults? = if (singleCharTerm) null else mainViewModelRef.shortcutManager.search(
                    query, if (includeTermSuggestions && !suggestionsReady) this@SearchScreen else null)
            if (!isActive) {
                return@withContext null
            }
            val activeItems: ArrayList<IconItem> = ArrayList()
            activeItems.add(shortcutSource)
            var topHitPosition = activeItems.size
            for (item in rankedApps) {
                // Top hit means the first result after shortcutSource. Example: activeItems holds
                // [shortcutSource], size 1 = topHitPosition, so the first app added gets 1.
                val topHit = activeItems.size == topHitPosition
                activeItems.add(SearchResultItem(mainViewModelRef,
                        item.itemInfo,
                        if (topHit) 1 else 0))
            }
            // Pinned matches always get 2 and are never top hits. They follow every app match.
            for (item in rankedAppsPinned) {
                activeItems.add(SearchResultItem(mainViewModelRef,
                        item.itemInfo,
                        2))
            }
            if (newResults != null) {
                for (shortcut in newResults.shortcutResults) {
                    // With term suggestions off, only shortcuts of type "deepLink" are kept.
                    if (!includeTermSuggestions && shortcut.type != "deepLink") {
                        continue
                    }
                    val item = toItem(shortcut)
                    if (item != null) {
                        // A shortcut result becomes the top hit only if no app or pinned item
                        // matched before it.
                        val topHit = activeItems.size == topHitPosition
                        activeItems.add(SearchResultItem(mainViewModelRef,
                                item,
                                if (topHit) 1 else 0))
                    }
                }
            }
            // Stored web suggestions are appended last, with the same top-hit rule as the shortcut
            // results.
            if (suggestionsReady) {
                for (shortcut in lastWebResults!!.suggestions) {
                    val item = toItem(shortcut)
                    val searchResultItem = if (item != null) {
                        SearchResultItem(mainViewModelRef, item,
                                if (activeItems.size == topHitPosition) 1 else 0)
                    } else {
                        null
                    }
                    if (searchResultItem != null) {
                        activeItems.add(searchResultItem)
                    }
                }
            }
            activeItems
        }
        if (newHsiList == null) { // cancelled!
            return
        }
        items = newHsiList
    }

    /**
     * Stores the raw text. Normalization happens later, in the update pass.
     */
    fun setQuery(newQueryString: String) {
        this.queryString = newQueryString
        refresh()
    }

    /**
     * Results are accepted when nothing is stored yet, or when their iter is higher and their
     * queryTerm differs. Example: if iter 3 for "cat" is stored, iter 4 for "cats" replaces it and
     * refreshes, while iter 4 for "cat" is dropped.
     */
    override fun onComplete(results: SearchResults) {
        val last = lastResults
        if (last == null || (last.iter < results.iter
                        && last.queryTerm != results.queryTerm)) {
            lastResults = results
            refresh()
        }
    }

    /**
     * Compares by subtracting positions. Positions come from indexOf matches and are never
     * negative.
     */
    class RankedItem(val itemInfo: ItemInfo, private val position: Int) : Comparable<RankedItem> {
        override fun compareTo(other: RankedItem): Int {
            return position - other.position
        }
    }

    /**
     * searchable is fixed at true, so this screen always reports a header.
     */
    override fun hasHeader(): Boolean = searchable

    override fun onEnter() {
        super.onEnter()
        mainViewModelRef.homeState.setSearchActive(true)
    }

    /**
     * A non-empty query is saved to searchHistory before it is cleared, so the next visit starts
     * with an empty query.
     */
    override fun pause() {
        super.pause()
        mainViewModelRef.homeState.setSearchActive(false)
        if (!TextUtils.isEmpty(queryString)) {
            mainViewModelRef.searchHistory.save(queryString)
        }
        queryString = ""
    }

    /**
     * Back in the launcher after it was stopped on this page (which paused it), typing searches again.
     */
    override fun resume() {
        super.resume()
        mainViewModelRef.homeState.setSearchActive(true)
    }

    init {
        // Starts with an empty list until the first update pass fills it.
        items = ArrayList<BaseItem>(0)
    }

    companion object
}
