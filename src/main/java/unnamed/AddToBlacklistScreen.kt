/*
 * Shows every item from the save store with a checkbox, pre-checked from the current blacklist,
 * and writes the checked set back to the blacklist when the screen detaches. The list is rebuilt
 * off the main thread on each height change or reload. The title pairs the checked count with the
 * total from the last finished rebuild.
 */
package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.SectionIndexer
import dralalio.launcher.util.LauncherUtils
import dralalio.launcher.util.LayoutDimensions
import dralalio.launcher.util.TintedDrawable
import kotlinx.coroutines.withContext

class AddToBlacklistScreen(mainViewModel: MainViewModel) :
    ItemListWidget(mainViewModel, 10, arrayOf(9)),
    LayoutDimensions.DimensionsListener {
    override val actionBar: ColorScheme = ColorScheme.defaultBlacklist(mainViewModel.context)
    override val gridSpec: TintedDrawable = TintedDrawable(context, R.drawable.ic_done_white_24dp)
    override val title: CharSequence
        get() {
            val size = checkedItems.size
            // The checked count picks the plural form and fills the first placeholder, and count
            // fills the second, e.g. 3 checked of 40 items.
            return mainViewModelRef.context.resources.getQuantityString(R.plurals.blacklist_toolbar, size, size, count)
        }
    /**
     * A separate copy of the blacklist, so edits reach the blacklist only on detach.
     */
    override val checkedItems: MutableList<ItemInfo> = mainViewModel.feedManager.blacklist.itemList().toMutableList()
    var count = 0

    init {
        mainViewModel.heightUtil.addListener(this, false)
    }

    override suspend fun updateHSIListAndScrollbarAsync() {
        var itemCount = 0
        val sectionFactory = withContext(LauncherUtils.dispatcher) {
            val store = mainViewModelRef.saveStore.getItems(mainViewModelRef).toMutableList()
            store.sortWith(ItemInfo.comparatorFor(mainViewModelRef))
            itemCount = store.size
            // Capacity is one padding row plus one row per item.
            val sectionIndexer = SectionIndexer(mainViewModelRef, ArrayList(store.size + 1))
            sectionIndexer.addHsi(BaseItem(mainViewModelRef, mainViewModelRef.heightUtil.contentPadding))
            for (info in store) {
                sectionIndexer.addHsi(CheckboxItem(mainViewModelRef, this@AddToBlacklistScreen, info, checkedItems.contains(info)))
            }
            sectionIndexer
        }
        this.items = sectionFactory.getHsiList().toMutableList()
        scrollbarItems = sectionFactory.getVisibleSections()
        // Set only after the background build returns, so count and items change together.
        count = itemCount
    }

    override fun onHeightChanged(heightUtil: LayoutDimensions) {
        updateIfNeeded()
    }

    fun onReload() {
        updateIfNeeded()
    }

    override fun onDetachedHook() {
        super.onDetachedHook()

        // hand the edited blacklist back to the lifecycle hub
        mainViewModelRef.feedManager.blacklist.setItems(checkedItems)

        screenManager.switchToHomeScreen()
    }

    override fun unregisterListener() {
        super.unregisterListener()
        // Pairs with the registration in init.
        mainViewModelRef.heightUtil.removeListener(this)
    }
}
