package unnamed

import dralalio.launcher.core.MainViewModel

/**
 * Names where an item was opened from, for the open_item analytics event.
 */
object ItemLocations {
    /** The screen the tile was on: desktop, all apps, search or the screen's id; "unknown" without a tile. */
    fun describe(mainViewModel: MainViewModel, iconItem: IconItem?): String {
        if (iconItem == null) return "unknown"
        // Only ids 0, 1 and 5 have names; any other id is reported by number, e.g. screen_3.
        return when (val id = mainViewModel.screenManager.currentScreenId) {
            0 -> "desktop"
            1 -> "all_apps"
            5 -> "search"
            else -> "screen_$id"
        }
    }
}
