package unnamed

import android.view.View
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.scrollbar.ScrollSection
import dralalio.launcher.util.IdGenerator

abstract class ItemInfoHsi(mainViewModel: MainViewModel,
                           viewType: Int, private val itemInfo: ItemInfo,
                           id: Long = IdGenerator.packedItemId(itemInfo),
                           override val section: ScrollSection = itemInfo.section) :
        IconItem(mainViewModel, viewType, id), ItemProvider {

    override val flags: Int
        get() = _flags

    /**
     * Starts at 4 until setFlags replaces it.
     */
    private var _flags = 4

    override fun onItemClick(viewHolder: ScreenAdapter.ViewHolder, v: View) {
        super.onItemClick(viewHolder, v)

        getItem().open(v, this)
    }

    override fun bindHeader(viewHolder: ScreenAdapter.ViewHolder) {
        // When bit 4 of state is set the label is blanked, but the icon is still loaded.
        viewHolder.headerTextView.text = if ((state and 4) == 4) "" else getItem().label
        getItem().setImageAsync(viewHolder)
    }

    override fun getItem(): ItemInfo {
        return itemInfo
    }

    override fun toString(): String {
        return "ItemInfoHSI(itemInfo=${getItem()})"
    }

    protected override fun setFlags(flags: Int) {
        _flags = flags
    }

}
