/*
 * Keeps track of which launcher screen is active and keeps the shared AppListAdapter in step with
 * the home list. createScreens must run first, because it sets the lateinit current, home and
 * all-apps screens that the other members read. Screen changes go through switchToScreen or
 * showScreen. Both honour the transitions lock and skip a switch to the type already shown, unless
 * forced. switchScreen then pauses the old screen, swaps in the new one, sends its type through
 * KustomVariableSender and calls onEnter. The remaining methods notify the adapter of changes, or
 * scan its homeScreenItems by item type to find the rows to act on.
 */
package unnamed

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.notification.NotificationPreviewItem
import dralalio.launcher.scrollbar.AppListAdapter
import dralalio.launcher.util.AppKey
import dralalio.launcher.util.KustomVariableSender

class LauncherScreenManager(private val mainViewModel: MainViewModel) {

    lateinit var currentLauncherScreen: ScreenBase
        private set
    /**
     * While true, every non-forced switchToScreen or showScreen call returns false without
     * switching.
     */
    private var transitionsLocked = false

    lateinit var homeScreen: DesktopPresenter
        private set
    lateinit var allAppsScreen: AllAppsScreen
        private set

    val screenAdapter = AppListAdapter()

    val currentScreenId: Int
        get() = currentLauncherScreen.screenType

    /**
     * Built on the same screenAdapter the launcher displays, so drags act on the list the user
     * sees.
     */
    val dragCallback: androidx.recyclerview.widget.ItemTouchHelper.Callback = TileTouchCallback(mainViewModel, 0, 0, screenAdapter)

    /**
     * Drags the tiles of the list it is attached to (ScrollController attaches it to the home list).
     */
    val dragHelper = androidx.recyclerview.widget.ItemTouchHelper(dragCallback)

    /**
     * The order matters: the old screen is paused, and unregistered unless it is home or all-apps,
     * before the reference changes. This way applyWallpaperForScreen and onEnter both see the new
     * screen. Home and all-apps keep their listeners because switchToScreen reuses those two
     * instances.
     */
    private fun switchScreen(screen: ScreenBase) {
        currentLauncherScreen.pause()
        if (!currentLauncherScreen.isHomeOrAllApps()) {
            currentLauncherScreen.unregisterListener()
        }
        currentLauncherScreen = screen

        applyWallpaperForScreen()

        currentLauncherScreen.onEnter()
    }

    fun onResume() {
        currentLauncherScreen.resume()
    }

    fun updateItemAt(index: Int) {
        screenAdapter.notifyItemChanged(index)
    }

    fun moveItem(fromPosition: Int, toPosition: Int) {
        screenAdapter.notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * Every matching notification row is rebound with PAYLOAD_NOTIFICATION, not just the first, so
     * the adapter can do a partial update of that row.
     */
    fun removeNotificationItems(key: Long) {
        for ((index, item) in screenAdapter.homeScreenItems.withIndex()) {
            if (item is NotificationPreviewItem) {
                if (item.notification.isShownAt(key)) {
                    screenAdapter.notifyItemChanged(index, TileAdapter.PAYLOAD_NOTIFICATION)
                }
            }
        }
    }

    /**
     * Reloads all-apps, reinitialises home, then resets the adapter with the given view model, in
     * that order.
     */
    fun resetScreens(mainViewModel: MainViewModel) {
        allAppsScreen.load()
        homeScreen.initialize()
        screenAdapter.reset(mainViewModel)
    }

    fun setHomeScreenItems(newHomeScreenItems: List<IconItem>) {
        screenAdapter.fillEmptyList(newHomeScreenItems)
    }

    fun removeItemInfo(itemInfo: ItemInfo) {
        for ((index, item) in screenAdapter.homeScreenItems.withIndex()) {
            if (item is ItemProvider) {
                if (item.item == itemInfo) {
                    screenAdapter.notifyItemChanged(index)
                }
            }
        }
    }

    /**
     * Rows are matched by their wrapped ItemInfo, so every CheckboxItem holding the same info is
     * deselected and rebound with PAYLOAD_ICON.
     */
    fun deselectItem(checkBoxInfoHSI: CheckboxItem) {
        val itemInfo = checkBoxInfoHSI.item

        val items = screenAdapter.homeScreenItems
        for (i in items.indices) {
            val item = items[i]
            if (item is CheckboxItem) {
                if (item.item == itemInfo) {
                    item.deselect()

                    screenAdapter.notifyItemChanged(i, TileAdapter.PAYLOAD_ICON)
                }
            }
        }
    }

    fun setTransitionsLocked(locked: Boolean) {
        transitionsLocked = locked
    }

    /**
     * Returns true only when a switch happened. Example: with screen type 1 current,
     * switchToScreen(1) returns false, while switchToScreen(1, true) pauses and re-enters the same
     * allAppsScreen.
     */
    @JvmOverloads
    fun switchToScreen(screenId: Int, force: Boolean = false): Boolean {
        if (!force) {
            if (transitionsLocked) return false
            if (currentLauncherScreen.screenType == screenId) return false
        }

        // 0 is the home screen, 1 the all apps screen; other screens are created on demand
        val screen = if (screenId == 0) {
            homeScreen
        } else if (screenId == 1) {
            allAppsScreen
        } else {
            // Any id other than 0 or 1 builds and loads a fresh screen on each call.
            ScreenBase.create(mainViewModel, screenId).also { it.load() }
        }

        switchScreen(screen)
        return true
    }

    /**
     * On the home screen, only an ItemProvider whose ItemInfo is pinned in feedManager passes. On
     * the edit screen, only a DragHandleItem passes. Every other screen type returns false.
     */
    fun canShowItem(hsi: IconItem): Boolean {
        val screenType = currentLauncherScreen.screenType
        // 0 is the home screen, 6 the edit home screen
        return if (screenType == 0) {
            if (hsi is ItemProvider) {
                val itemInfo = hsi.item
                itemInfo != null && mainViewModel.feedManager.pinnedFeedData.contains(itemInfo)
            } else {
                false
            }
        } else if (screenType == 6) {
            hsi is DragHandleItem
        } else {
            false
        }
    }

    fun isCurrentScreen(screen: ScreenBase): Boolean {
        return currentLauncherScreen == screen
    }

    /**
     * Applies the same checks as switchToScreen but compares screen types, so a different instance
     * of the current type is refused unless forced.
     */
    @JvmOverloads
    fun showScreen(newScreen: ScreenBase, force: Boolean = false): Boolean {
        if (!force) {
            if (transitionsLocked) return false
            if (currentLauncherScreen.screenType == newScreen.screenType) return false
        }

        switchScreen(newScreen)
        return true
    }

    /**
     * Refuses equal positions and any target row that fails canShowItem. Only on the edit screen
     * (type 6) is the swap delegated to HomeItemsSection, and its result is returned; every other
     * screen returns false.
     */
    fun canMoveItem(from: Int, to: Int): Boolean {
        if (from == to) return false

        val src = screenAdapter.homeScreenItems[to]
        if (!canShowItem(src)) {
            return false
        }

        // 6 is the edit home screen
        if (currentLauncherScreen.screenType == 6) {
            return (currentLauncherScreen as HomeItemsSection).swapItems(from, to)
        }

        return false
    }

    /**
     * The row at oldIndex is marked changed first, then moved to newIndex.
     */
    fun replaceItem(oldIndex: Int, newIndex: Int) {
        screenAdapter.notifyItemChanged(oldIndex)
        screenAdapter.notifyItemMoved(oldIndex, newIndex)
    }

    fun appendHomeScreenItems(homeScreenItems: List<IconItem>) {
        screenAdapter.appendItems(homeScreenItems)
    }

    fun switchToHomeScreen(): Boolean {
        return showScreen(homeScreen)
    }

    /**
     * Must run before any member reads currentLauncherScreen, homeScreen or allAppsScreen;
     * otherwise Kotlin throws UninitializedPropertyAccessException.
     */
    fun createScreens() {
        currentLauncherScreen = ScreenBase.create(mainViewModel, -1)
        homeScreen = (ScreenBase.create(mainViewModel, 0) as DesktopPresenter)
        allAppsScreen = (ScreenBase.create(mainViewModel, 1) as AllAppsScreen)
    }

    fun updateItemRange(start: Int, count: Int) {
        screenAdapter.notifyItemRangeChanged(start, count)
    }

    fun refreshAdapter() {
        screenAdapter.clearAll()
    }

    fun updatePackageUsers(packageUsers: MutableList<AppKey>) {
        homeScreen.onPackagesUpdated(packageUsers)
        allAppsScreen.onPackagesUpdated(packageUsers)
    }

    /**
     * Notifies rows from 0 up to the current screen's item count, not the adapter's size.
     */
    fun refreshCurrentItems() {
        screenAdapter.notifyItemRangeChanged(0, currentLauncherScreen.items.size)
    }

    /**
     * Only on the edit screen, writes visibleAppInfos back as the pinned items, in adapter order.
     */
    fun saveEditedItems() {
        // 6 is the edit home screen
        if (currentLauncherScreen.screenType == 6) {
            mainViewModel.feedManager.pinnedFeedData.setItems(visibleAppInfos)
        }
    }

    /**
     * Builds a new HomeItemsSection on each call and passes it to showScreen without force.
     */
    fun switchToEditScreen(): Boolean {
        return showScreen(HomeItemsSection(mainViewModel))
    }

    fun switchToScreenById(screenId: Int): Boolean {
        return switchToScreen(screenId)
    }

    /**
     * Collects the ItemInfo of each enabled CheckboxItem in adapter order, keeping each info only
     * once.
     */
    fun selectedItemInfos(): MutableList<ItemInfo> {
        val items = ArrayList<ItemInfo>()
        for (item in screenAdapter.homeScreenItems) {
            if (item is CheckboxItem) {
                if (item.isEnabled && !items.contains(item.item)) {
                    items.add(item.item)
                }
            }
        }

        return items
    }

    /**
     * The three FAB gestures go to the current screen: a long press to onAttachedHook, a click to
     * onDetachedHook, and a fling up returns isInterceptingBack.
     */
    fun onFabLongPress() {
        currentLauncherScreen.onAttachedHook()
    }

    fun onFabClick() {
        currentLauncherScreen.onDetachedHook()
    }

    fun onFabFlingUp(): Boolean {
        return currentLauncherScreen.isInterceptingBack()
    }

    /**
     * Acts only on the first ItemProvider in adapter order; if its item is null, nothing opens and
     * the loop still stops.
     */
    fun triggerFirstItemAction() {
        for (item in screenAdapter.homeScreenItems) {
            if (item is ItemProvider) {
                item.item?.open(null, item, null)
                break
            }
        }
    }

    /**
     * switchScreen calls this after the swap, so the type sent is always the new screen's.
     */
    fun applyWallpaperForScreen() {
        val context = mainViewModel.context
        KustomVariableSender.sendVariable(context, currentLauncherScreen.screenType)
    }

    /**
     * Shown apps in adapter order, with duplicates dropped. The capacity is sized to the favorites,
     * which bounds the count.
     */
    private val visibleAppInfos: MutableList<ItemInfo>
        get() {
            val favorites = mainViewModel.feedManager.pinnedFeedData
            val infos = ArrayList<ItemInfo>(favorites.itemList().size)
            for (hsi in screenAdapter.homeScreenItems) {
                if (hsi is ItemProvider) {
                    // Providers with no ItemInfo are skipped.
                    val itemInfo = hsi.item ?: continue
                    if (favorites.contains(itemInfo) && !infos.contains(itemInfo)) {
                        infos.add(itemInfo)
                    }
                }
            }
            return infos
        }

    fun scrollTo(index: Int) {
        mainViewModel.scrollManager.scrollTo(index)
    }

    /**
     * Replaces the adapter contents with the current screen's items.
     */
    fun setScreenItems() {
        screenAdapter.replaceItems(currentLauncherScreen.items)
    }
}
