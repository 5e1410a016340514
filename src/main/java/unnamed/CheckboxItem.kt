/*
 * A list tile that holds one checked flag for an ItemInfo, which isEnabled reads and writes. A
 * click toggles the flag, copies it onto the tile's compound button through addListener and
 * reports the new value to the owning ItemListWidget via updateItem. Header binding and icon
 * updates also copy the flag onto the button, so the button follows the field.
 */
package unnamed

import android.view.View
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.IdGenerator
import unnamed.TileAdapter.CheckableViewHolder
import unnamed.TileAdapter.TileViewHolder

class CheckboxItem(
    mainViewModel: MainViewModel,
    private val checkboxScreen: ItemListWidget,
    itemInfo: ItemInfo,
    private var checked: Boolean,
    id: Long = IdGenerator.nextDynamicId(),
    section: ScrollSection = itemInfo.section
) : ItemInfoHsi(mainViewModel, 10, itemInfo, id, section), Selectable, IconUpdatable {

    override fun addListener(viewHolder: TileViewHolder) {
        val checkableHolder = viewHolder as CheckableViewHolder
        val button = checkableHolder.compoundButton
        button.isChecked = isEnabled
    }

    override fun onItemClick(viewHolder: TileViewHolder, v: View) {
        toggle()
        addListener(viewHolder)
        checkboxScreen.updateItem(item, isEnabled)
    }


    /**
     * Tiles whose checked states differ never compare as the same item, even when the base
     * comparison matches.
     */
    override fun isSameItem(other: IconItem): Boolean {
        return super.isSameItem(other)
                && other is CheckboxItem
                && other.isEnabled == isEnabled
    }

    override fun bindHeader(viewHolder: TileViewHolder) {
        super.bindHeader(viewHolder)
        // Binding requires a CheckableViewHolder; any other holder raises RuntimeException before
        // the button is touched.
        if (viewHolder !is CheckableViewHolder) {
            throw RuntimeException()
        }
        addListener(viewHolder)
    }

    override fun onIconUpdate(viewHolder: TileViewHolder) = addListener(viewHolder)

    fun deselect() {
        isEnabled = false
    }

    override var isEnabled: Boolean
        get() = checked
        set(checked) {
            this.checked = checked
        }

    fun toggle() {
        isEnabled = !isEnabled
    }
}
