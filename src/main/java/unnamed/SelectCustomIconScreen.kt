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
        private val iconPack: IconPack2,
        private val itemInfo: ItemInfo
) : ScreenBase(mainViewModel, 11, arrayOf()), IconScreenListener {

    private var customIcons = listOf<IconCategory>()

    private var iconsLoaded = false

    private val iconCache = LruCache<Int, Drawable>(100)

    private fun loadCustomIcons() {
        mainViewModel.launch {
            val icons = withContext(LauncherUtils.dispatcher) { iconPack.loadIconCategories() }
            mainViewModel.iconCategoryCache.put(iconPack, icons)
            showIcons(icons)
        }
    }

    private fun showIcons(icons: List<IconCategory>) {
        // Icons are shown only while this screen is current and still empty; a late or empty load
        // ends in a toast instead.
        if (screenManager.currentScreen == this && items.isEmpty() && icons.isNotEmpty()) {
            customIcons = icons
            items = ArrayList(icons.size)
            // Only the first category's entries are listed; all categories are kept for the icon
            // editor.
            with(icons[0].iconEntries()) {
                for (iconEntry in this) items.add(CustomIconItem(mainViewModel, this@SelectCustomIconScreen, iconEntry))
            }
            screenManager.showItems(items)
            iconsLoaded = true

            // Registers for item changes only once icons are shown; onItemsChanged ignores the
            // lists.
            mainViewModel.itemChangeListeners.add(this)
        } else {
            ToastUtil.showLoadFailed(mainViewModel.context)
            mainViewModel.loading.set(true)
        }
    }

    fun openIconEditor() {
        // Does nothing until a load has produced icons.
        if (customIcons.isEmpty()) return
        val screen = IconEditorScreen(mainViewModel, iconPack, itemInfo, customIcons)
        mainViewModel.screenManager.push(screen, false)
    }

    override fun load() {
        items = ArrayList(0)

    }

    /**
     * Uses the shared per-pack cache first, so re-entering skips the background load.
     */
    override fun onEnter() {
        super.onEnter()
        mainViewModel.customIconMode.set(true)
        val icons = mainViewModel.iconCategoryCache[iconPack]
        if (icons != null) {
            showIcons(icons)
        } else {
            loadCustomIcons()
        }
    }

    override fun getIconPack() = iconPack

    override fun getCachedIcon(id: Int): Drawable? = iconCache[id]

    override fun cacheIcon(id: Int, drawable: Drawable) {
        iconCache.put(id, drawable)
    }

    /**
     * Storing the chosen icon also clears the loading flag set when a load failed.
     */
    override fun saveIcon(drawable: Drawable) {
        mainViewModel.iconCategoryCache.putIcon(itemInfo, drawable)
        mainViewModel.loading.set(false)
    }

    override fun onItemsChanged(
            addList: List<ItemInfo>,
            updateList: List<ItemInfo>,
            removeList: List<ItemInfo>
    ) {
    }

    override fun pause() {
        super.pause()
        mainViewModel.customIconMode.set(false)
    }

    override fun hasHeader() = true

    /**
     * No title until icons are shown.
     */
    override fun getTitle() = if (iconsLoaded) contextInternal.getText(R.string.app_options_edit_icon) else null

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
