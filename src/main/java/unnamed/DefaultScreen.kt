package unnamed

import dralalio.launcher.core.MainViewModel

/**
 * Placeholder screen (type -1) that is current before the first switch to home; it shows nothing.
 */
class DefaultScreen(mainViewModel: MainViewModel) : ScreenBase(mainViewModel, -1, emptyArray()) {
    /**
     * Nothing to load or update, since this screen shows no items.
     */
    override fun load() = Unit

    override fun onListsUpdated(oldItems: List<ItemInfo>, oldHeader: List<ItemInfo>, newItems: List<ItemInfo>) = Unit
}
