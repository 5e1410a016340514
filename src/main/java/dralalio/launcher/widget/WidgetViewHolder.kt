package dralalio.launcher.widget

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import unnamed.TileAdapter
import unnamed.TileListener
import unnamed.WidgetItemInfo

/**
 * Holder of the home widget tile: the widget's view is made by the WidgetManager and shown at the
 * item's height.
 */
open class WidgetViewHolder(private val mainViewModel: MainViewModel, itemView: View, tileListener: TileListener) :
    TileAdapter.TileViewHolder(itemView, tileListener, mainViewModel) {
    private val container: FrameLayout = itemView.findViewById(R.id.widget_container)

    fun bind(widgetItemInfo: WidgetItemInfo) {
        // The previous widget's view is removed first. A failed bind leaves the tile empty rather
        // than showing another widget.
        container.removeAllViews()
        val view = mainViewModel.widgetManager.createWidgetView(widgetItemInfo, this) ?: return
        // The width fills the tile; the height is the item's, in pixels as LayoutParams take them.
        container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, widgetItemInfo.height))
    }
}
