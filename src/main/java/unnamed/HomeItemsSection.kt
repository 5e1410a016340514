/*
 * Builds the item list for the home edit screen: a clock, a widget or action row, favorites with
 * drag handles, filtered suggestions, blocked suggestions, music and settings actions. Height and
 * widget callbacks are registered in init and removed in unregisterListener, and both call
 * updateIfNeeded, which leads to shouldUpdate rebuilding the whole list. refreshHeightItem and
 * swapItems then change that built list in place and notify the screen manager.
 */
package unnamed

import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.IdGenerator
import dralalio.launcher.util.LayoutDimensions
import dralalio.launcher.util.TintedDrawable
import java.util.Collections

class HomeItemsSection(mainViewModel: MainViewModel) : AbstractUpdatableItem(mainViewModel,
        6, arrayOf(4, 6, 7, 1)), LayoutDimensions.DimensionsListener, HomeWidget.Listener {


    /**
     * These are created once per section, so each rebuild reuses the same header objects.
     */
    private val favoritesHeader = ScrollSection.fromString(7,
            mainViewModel.context.getString(R.string.category_favorites))
    private val suggestionsHeader = ScrollSection.fromString(8,
            mainViewModel.context.getString(R.string.category_suggestions))
    private val blockedSuggestionsHeader = ScrollSection.fromString(9,
            mainViewModel.context.getString(R.string.category_blocked_suggestions))

    private val musicHeader = ScrollSection.fromString(11,
            mainViewModel.context.getString(R.string.category_music_v2))

    init {
        mainViewModel.heightUtil.addListener(this, false)
        mainViewModel.feedManager.homeWidget.addListener(this)
    }

    override val title: CharSequence = context.getText(R.string.edit_favorites_title)

    override fun load() {
        updateIfNeeded()
    }

    /**
     * After the base detach work runs, leaving this section always returns the user to the home
     * screen.
     */
    override fun onDetachedHook() {
        super.onDetachedHook()
        screenManager.switchToHomeScreen()
    }

    override val gridSpec: TintedDrawable = TintedDrawable(context, R.drawable.ic_done_white_24dp)

    /**
     * Rebuilds the items from the current feed data on every call and always returns true, so each
     * update replaces the whole list.
     */
    override fun shouldUpdate(): Boolean {
        val favoritesList = mainViewModelRef.feedManager.pinnedFeedData.itemList()
        // Subtracting one list from another drops every occurrence of a favorite, so pinned apps
        // never show up again as suggestions.
        val suggestionsList = mainViewModelRef.feedManager.mostUsedFeedData.itemList() - favoritesList
        val blockedList = mainViewModelRef.feedManager.mostUsedBlacklist.itemList()
        val highUsageApps = HighUsageAppList(mainViewModelRef)
        val music = mainViewModelRef.feedManager.mediaFeedData.itemList()

        val items = ArrayList<IconItem>(favoritesList.size + 1)
        items.add(ClockItem(mainViewModelRef, mainViewModelRef.heightUtil.favoritesTopPadding))

        val widgetInfo = mainViewModelRef.feedManager.homeWidget.item
        // When no widget is configured, an action row takes the widget's slot.
        val widgetItem = if (widgetInfo != null) WidgetItem(mainViewModelRef, widgetInfo as WidgetItemInfo) else ActionRowItem(mainViewModelRef)
        items.add(widgetItem)

        // The clock item is first and the widget item last at this point, so this swap exchanges
        // them. It runs before any header is added.
        if (mainViewModelRef.prefs.getBoolean("dralalio.launcher.key.SWAP_CLOCK_WITH_WIDGET", false)) Collections.swap(items, 0, items.lastIndex)

        items.add(SectionHeader(mainViewModelRef, favoritesHeader))
        if (favoritesList.isNotEmpty()) {
            items.add(DescriptionAction(mainViewModelRef, 2))
            for (info in favoritesList) {
                items.add(DragHandleItem(mainViewModelRef, info))
            }
        }

        items.add(ActionItem(mainViewModelRef, 7))
        if (suggestionsList.isNotEmpty()) {
            // The index counts every suggestion, including skipped ones. For [A, B, C] with B in
            // the music feed, A is checked with 0 and C with 2, and a wrapped negative index
            // throws.
            var offsetIndex = 0
            items.add(SectionHeader(mainViewModelRef, suggestionsHeader))
            items.add(DescriptionAction(mainViewModelRef, 3))
            for (info in suggestionsList) {
                val i = offsetIndex++
                if (i < 0) throw ArithmeticException("Index overflow has happened.")
                // A suggestion is shown only if it is not a music item and highUsageApps accepts
                // it at its index.
                val item = if (!music.contains(info) && highUsageApps.shouldShowItem(info, i)) AppItem(mainViewModelRef, 0, info) else null
                if (item != null) items.add(item)
            }
        }

        if (blockedList.isNotEmpty()) {
            items.add(SectionHeader(mainViewModelRef, blockedSuggestionsHeader))
            for (info in blockedList) {
                val item = AppItem(mainViewModelRef, 0, info)
                items.add(item)
            }
        }

        items.add(SectionHeader(mainViewModelRef, musicHeader))
        items.add(DescriptionAction(mainViewModelRef, 4))
        // Music apps are listed only when notification access is granted, and each gets a new
        // dynamic id on every rebuild. The closing action is 9 with access and 8 without.
        if (mainViewModelRef.notificationManager.hasNotificationAccess()) {
            for (info in music) {
                val item = AppItem(mainViewModelRef, 0, info, IdGenerator.nextDynamicId())
                items.add(item)
            }
            items.add(ActionItem(mainViewModelRef, 9))
        } else {
            items.add(ActionItem(mainViewModelRef, 8))
        }
        items.add(SectionHeader(mainViewModelRef, mainViewModelRef.scrollManager.settingsSection))
        items.add(ActionItem(mainViewModelRef, 5))
        items.add(ActionItem(mainViewModelRef, 1))
        items.add(ActionItem(mainViewModelRef, 2))

        this.items = items

        return true
    }

    override fun unregisterListener() {
        super.unregisterListener()
        mainViewModelRef.heightUtil.removeListener(this)
        mainViewModelRef.feedManager.homeWidget.removeListener(this)
    }

    /**
     * Puts a new ClockItem with the current top padding at index 0, whatever item was there, and
     * redraws that row only while this section is on screen.
     */
    fun refreshHeightItem() {
        val list = mutableItems
        if (list.isNotEmpty()) {
            list[0] = ClockItem(mainViewModelRef, mainViewModelRef.heightUtil.favoritesTopPadding)
            if (screenManager.isCurrentScreen(this)) screenManager.screenAdapter.notifyItemChanged(0)
        }
    }

    /**
     * Swaps two positions in the backing list and repeats the move on screen. Out-of-range indices
     * make Collections.swap throw.
     */
    fun swapItems(i1: Int, i2: Int): Boolean {
        Collections.swap(mutableItems, i1, i2)
        screenManager.moveItem(i1, i2)
        return true
    }

    override fun onHeightChanged(height: LayoutDimensions) {
        updateIfNeeded()
    }

    override fun onItemChanged(id: Int, info: ItemInfo?) {
        updateIfNeeded()
    }
}
