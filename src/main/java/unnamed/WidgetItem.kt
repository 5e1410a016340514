/*
 * List item for a placed widget. Binding hands the widget info to a WidgetViewHolder, and a long
 * press opens its details sheet. It reports a fixed rank of 2 and weight of 0, and exposes the
 * widget info as its item.
 */
package unnamed

import android.view.View
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.widget.WidgetViewHolder

class WidgetItem(mainViewModel: MainViewModel, private val widgetItemInfo: WidgetItemInfo) :
    IconItem(mainViewModel, 18, 262788L), Ranked, ItemProvider {

    /**
     * Needs a WidgetViewHolder, because the cast throws ClassCastException for any other holder
     * type.
     */
    override fun bindViewHolder(viewHolder: TileAdapter.TileViewHolder) {
        (viewHolder as WidgetViewHolder).bind(widgetItemInfo)
    }

    /** A long press opens the widget's details sheet (resize, replace, remove). */
    override fun onLongClick(viewHolder: TileAdapter.TileViewHolder, v: View): Boolean =
        mainViewModel.detailsManager.show(v, widgetItemInfo)

    override fun rank() = 2

    override fun weight() = 0
    override val item: ItemInfo = widgetItemInfo

    override fun toString(): String {
        return "WidgetHSI(widgetItemInfo=$widgetItemInfo)"
    }

}
