package dralalio.launcher.scrollbar

import dralalio.launcher.util.LayoutDimensions
import unnamed.IconItem
import unnamed.TileAdapter

/**
 * The adapter of the home activity's list: the screen manager's tile adapter, with the whole-list
 * refreshes the activity asks for when the palette, the settings badge or the layout changes.
 */
class AppListAdapter : TileAdapter(), LayoutDimensions.DimensionsListener {

    /**
     * Whether the settings row shows its badge; rows bound after a change read it.
     */
    var isSettingsBadgeShown = false
        private set

    fun setItems(items: List<IconItem>) = replaceItems(items)

    /**
     * Every state change rebinds all rows; the state value itself is not read here.
     */
    fun applyState(state: Int) = rebindAll()

    fun setSettingsBadgeVisible(visible: Boolean) {
        // An unchanged value causes no rebind.
        if (isSettingsBadgeShown != visible) {
            isSettingsBadgeShown = visible
            rebindAll()
        }
    }

    /**
     * The rows take their colours from the wallpaper palette when bound, so all are rebound.
     */
    fun setColors(primaryColor: Int, textColor: Int) = rebindAll()

    fun notifyItemsInserted() = notifyAllInserted()

    fun invalidateItems(animate: Boolean) {
        // A range change lets the list animate each row; a data set change rebinds everything
        // without per-row animations.
        if (animate) rebindAll() else notifyDataSetChanged()
    }

    /**
     * The icon payload reaches onBindViewHolder, so bound rows can refresh their icon in place
     * instead of being fully rebound.
     */
    fun notifyStoredItemsChanged() = notifyItemRangeChanged(0, itemCount, PAYLOAD_ICON)

    override fun onHeightChanged(dimensions: LayoutDimensions) = rebindAll()

    private fun rebindAll() = notifyItemRangeChanged(0, itemCount)
}
