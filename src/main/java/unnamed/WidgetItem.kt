package unnamed

import dralalio.launcher.core.MainViewModel
import dralalio.launcher.widget.WidgetViewHolder

/**
 * View type 18 with the fixed id 262788; the bound holder must be a WidgetViewHolder or binding
 * throws.
 */
class WidgetItem(mainViewModel: MainViewModel, private val widgetItemInfo: WidgetItemInfo) :
    IconItem(mainViewModel, 18, 262788L), Ranked, ItemProvider {

    override fun bindViewHolder(viewHolder: TileAdapter.TileViewHolder) {
        (viewHolder as WidgetViewHolder).bind(widgetItemInfo)
    }

    /**
     * Fixed rank 2 and weight 0 regardless of the widget.
     */
    override fun rank() = 2

    override fun weight() = 0
    override val item: ItemInfo = widgetItemInfo

    override fun toString(): String {
        return "WidgetHSI(widgetItemInfo=$widgetItemInfo)"
    }

}
