/*
 * Shows the drawer list of stored items, rebuilt on the Default dispatcher. Blacklisted items are
 * dropped, and the indexer gets a leading padding entry, one tile per remaining item and three
 * trailing action entries. The finished list and scroll sections are then published. The
 * "key_toolbar" preference sets the header, the title and the grid drawable. Height changes
 * replace the padding entry, both for the next rebuild and in the current first row.
 */
package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.scrollbar.SectionIndexer
import dralalio.launcher.util.LayoutDimensions
import dralalio.launcher.util.TintedDrawable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicReference

/**
 * All Apps drawer screen containing a list of [BaseHsi] items
 */
class AllAppsScreen constructor(mainViewModel: MainViewModel) : UpdateAllAsyncScreen(mainViewModel, 1, arrayOf(9)), LayoutDimensions.DimensionsListener {

    /**
     * Atomic because the background rebuild reads it while onHeightChanged may replace it.
     */
    private val paddingHsiReference = AtomicReference<IconItem>(BaseItem(mainViewModel, mainViewModel.heightUtil.contentPadding))
    private var toolbarVisible = mainViewModel.prefs.getBoolean("key_toolbar", false)
    // with its toolbar on, the screen shows the toolbar (an empty title) with its search view
    override val title: CharSequence? get() = if (toolbarVisible) "" else null
    override fun hasHeader() = toolbarVisible
    private val tileProvider = AllAppsHsiProvider(mainViewModel)
    /**
     * Null whenever the toolbar is visible; toggleToolbar recomputes it with the same rule.
     */
    override var gridSpec: TintedDrawable? = if (!toolbarVisible) TintedDrawable(context!!, R.drawable.ic_outline_search_24dp) else null

    init {
        items = ArrayList()
        mainViewModel.heightUtil.addListener(this, false)
    }

    override fun onDetachedHook() {
        super.onDetachedHook()
        // A FAB click opens screen 5, the search page, the same target the FAB fling uses.
        mainViewModelRef.screenManager.switchToScreen(5)
    }

    /**
     * Back never passes through: it always switches to screen 5 and reports the event as handled.
     */
    override fun isInterceptingBack(): Boolean {
        mainViewModelRef.screenManager.switchToScreen(5)
        return true
    }

    /**
     * Order matters: the flag and drawable must change before bindScreen, so the rebound toolbar
     * reads the new title, header and drawable; apply() persists the flag asynchronously.
     */
    fun toggleToolbar() {
        this.toolbarVisible = !toolbarVisible
        gridSpec = if (!toolbarVisible) TintedDrawable(context!!, R.drawable.ic_outline_search_24dp) else null
        mainViewModelRef.prefs.edit().putBoolean("key_toolbar", toolbarVisible).apply()
        mainViewModelRef.toolbarState.bindScreen(this)
    }

    override suspend fun updateHSIListAndScrollbarAsync() {
        val result = withContext(Dispatchers.Default) {
            // Only blacklisted items are skipped here; items the provider cannot locate are
            // skipped later by the null tile.
            val items = mainViewModelRef.saveStore.getItems(mainViewModelRef).filter { !mainViewModelRef.feedManager.blacklist.contains(it) }
            // Sized from the filtered count, taken before any null tiles are dropped.
            val indexer = SectionIndexer(mainViewModelRef, items.size)
            indexer.addSection(ScrollSection(1))
            indexer.addHsi(paddingHsiReference.get()!!)
            for (item in items) {
                // The provider indexes the unfiltered store list, so if item 2 is blacklisted,
                // item 3 still gets index 3.
                tileProvider.createTile(item)?.let { indexer.addHsi(it) }
            }
            indexer.addHsi(ActionItem(mainViewModelRef, 5))
            indexer.addHsi(ActionItem(mainViewModelRef, 1))
            indexer.addHsi(ActionItem(mainViewModelRef, 2))
            indexer
        }
        // These run after withContext returns, back on the caller's context, so the list and
        // sections are swapped together.
        items = result.getHsiList()
        scrollbarItems = result.getIndexSections()
    }

    override fun onHeightChanged(heightUtil: LayoutDimensions) {
        val ref = paddingHsiReference
        val padding = BaseItem(mainViewModelRef, heightUtil.contentPadding)
        ref.set(padding)
        // the first list entry is the padding item sized by the current height
        if (mutableItems.isNotEmpty()) {
            mutableItems[0] = padding
            // Row 0 is refreshed only while this screen is shown.
            if (screenManager.isCurrentScreen(this)) {
                screenManager.updateItemAt(0)
            }
        }
    }

    fun isHsiEnabled(): Boolean {
        return true
    }
}
