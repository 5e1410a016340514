/*
 * Screen for choosing a custom icon for one item from an icon pack. On entry it uses categories
 * already cached by the icon pack manager, or else loads them off the main thread, caches them and
 * shows them. Only the first category's entries become items. While the screen is entered, a
 * home-state flag is set to true, and pause sets it back to false. applyIcon stores the pick and
 * returns home, and openIconEditor opens a search page over all categories.
 */
package unnamed

import android.graphics.drawable.Drawable
import android.util.LruCache
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.LauncherUtils
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectCustomIconScreen(
        mainViewModel: MainViewModel,
        private val iconPack: IconItemBase,
        private val itemInfo: ItemInfo
) : ScreenBase(mainViewModel, 11, arrayOf()), IconScreenListener {

    /**
     * Stays empty until a load is shown; openIconEditor does nothing while it is empty.
     */
    private var customIcons = listOf<IconCategory>()

    /**
     * Drives the title, which stays null until icons have been shown.
     */
    private var iconsLoaded = false

    /**
     * Keyed by icon id and capped at 100 entries; eviction drops the least recently used drawable.
     */
    private val iconCache = LruCache<Int, Drawable>(100)

    private fun loadCustomIcons() {
        // Categories load on LauncherUtils.dispatcher. Caching and showing then run back in the
        // launching scope, where showIcons rechecks that this screen is still current.
        mainViewModelRef.launch {
            val icons = withContext(LauncherUtils.dispatcher) { iconPack.loadCategories() }
            mainViewModelRef.iconPackManager.cacheIconCategories(iconPack, icons)
            showIcons(icons)
        }
    }

    private fun showIcons(icons: List<IconCategory>) {
        // Icons are shown only while this screen is current and still empty; an empty load
        // ends in a toast instead.
        if (screenManager.currentLauncherScreen == this && items.isEmpty() && icons.isNotEmpty()) {
            customIcons = icons
            items = ArrayList(icons.size)
            // Only the first category's entries are listed; the condition above guarantees at
            // least one category exists.
            with(icons[0].iconEntries()) {
                for (iconEntry in this) mutableItems.add(CustomIconItem(mainViewModelRef, this@SelectCustomIconScreen, iconEntry))
            }
            screenManager.setScreenItems()
            // Set before bindScreen, so the title getter already returns the edit-icon text when
            // the toolbar is bound.
            iconsLoaded = true
            mainViewModelRef.toolbarState.bindScreen(this)

            mainViewModelRef.feedManager.addFeedObserver(this)
        } else if (icons.isEmpty()) {
            ErrorReporter.showLoadFailed(context)
        }
    }

    fun openIconEditor() {
        if (customIcons.isEmpty()) return
        val screen = IconSearchPage(mainViewModelRef, iconPack, itemInfo, customIcons)
        mainViewModelRef.screenManager.showScreen(screen, false)
    }

    override fun load() {
        // Items start empty so that showIcons, which only fills an empty list, can populate them
        // after onEnter.
        items = ArrayList(0)

    }

    override fun onEnter() {
        super.onEnter()
        mainViewModelRef.homeState.flagLiveData.value = true
        // A cached result skips the reload and is shown at once.
        val icons = mainViewModelRef.iconPackManager.getIconCategories(iconPack)
        if (icons != null) {
            showIcons(icons)
        } else {
            loadCustomIcons()
        }
    }

    override fun getOwner() = iconPack

    override fun getCachedIcon(id: Int): Drawable? = iconCache[id]

    override fun cacheIcon(id: Int, drawable: Drawable) {
        iconCache.put(id, drawable)
    }

    /**
     * Stores the chosen icon for the item and returns home.
     */
    override fun applyIcon(drawable: Drawable) {
        mainViewModelRef.iconPackManager.setCustomIcon(itemInfo, drawable)
        mainViewModelRef.screenManager.switchToHomeScreen()
    }

    override fun onListsUpdated(
            addList: List<ItemInfo>,
            updateList: List<ItemInfo>,
            removeList: List<ItemInfo>
    ) {
    }

    override fun pause() {
        super.pause()
        mainViewModelRef.homeState.flagLiveData.value = false
    }

    override fun hasHeader() = true

    override val title: CharSequence? get() = if (iconsLoaded) context.getText(R.string.app_options_edit_icon) else null

    /**
     * Two screens are equal when the base says so and they target the same icon pack and item;
     * hashCode mixes the same two fields with multiplier 31 to stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SelectCustomIconScreen) return false
        if (!super.equals(other)) return false

        if (iconPack != other.iconPack) return false
        return itemInfo == other.itemInfo
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + iconPack.hashCode()
        result = 31 * result + itemInfo.hashCode()
        return result
    }
}
