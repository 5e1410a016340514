package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.SectionIndexer
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.LayoutDimensions
import dralalio.launcher.util.TintedDrawable
import kotlinx.coroutines.withContext

/**
 * Lists every stored item with a checkbox, checked when it is already in the blacklist.
 */
class AddToBlacklistScreen(mainViewModel: MainViewModel) :
    ItemListWidget(mainViewModel, 10, arrayOf(9)),
    LayoutDimensions.DimensionsListener {
    override val repo: WallpaperColors2 = WallpaperColors2.defaultBlacklist(mainViewModel.context)
    override val icon: TintedDrawable = TintedDrawable(context, R.drawable.ic_done_white_24dp)
    override val title: CharSequence
        get() {
            val size = items.size
            // Passes the number of blacklisted items as the plural quantity and as the first
            // argument, and the total item count as the second.
            return mainViewModel.context.resources.getQuantityString(R.plurals.blacklist_toolbar, size, size, count)
        }
    override val items: List<ItemInfo> = mainViewModel.lifecycleHub.get().blacklist
    var count = 0

    init {
        mainViewModel.heightUtil.addListener(this, false)
    }

    override suspend fun updateHSIListAndScrollbarAsync() {
        var itemCount = 0
        val sectionFactory = withContext(LauncherUtils.dispatcher) {
            val store = mainViewModel.saveStore.loadItems()
            store.sortWith(ItemInfo.comparator(mainViewModel))
            itemCount = store.size
            // Capacity is one more than the item count to make room for the leading padding row.
            val sectionIndexer = SectionIndexer(mainViewModel, store.size + 1)
            sectionIndexer.addHsi(BaseItem(mainViewModel, mainViewModel.heightUtil.contentPadding))
            for (info in store) {
                sectionIndexer.addHsi(CheckboxItem(mainViewModel, this@AddToBlacklistScreen, info, items.contains(info)))
            }
            sectionIndexer
        }
        hsiList = sectionFactory.hsiList
        visibleSections = sectionFactory.visibleSections
        // count is set only after the new list is in place, so the title never shows a total from
        // a list not yet attached.
        count = itemCount
    }

    override fun onHeightChanged(heightUtil: LayoutDimensions) {
        updateIfNeeded()
    }

    override fun onReload() {
        updateIfNeeded()
    }

    override fun refresh() {
        super.refresh()

        screenManager.reset()
        // hand the edited blacklist back to the lifecycle hub
        mainViewModel.lifecycleHub.get().updateBlacklist(items)

        screenManager.showScreen(2)
    }

    override fun unregisterListener() {
        super.unregisterListener()
        // Undoes the registration made in init, so this screen no longer gets height changes.
        mainViewModel.heightUtil.removeListener(this)
    }
}
