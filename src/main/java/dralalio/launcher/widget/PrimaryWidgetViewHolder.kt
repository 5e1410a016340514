package dralalio.launcher.widget

import android.view.View
import dralalio.launcher.core.MainViewModel
import unnamed.TileListener

/**
 * Holder of a row of the widget picker (view type 17): one app with its largest widget.
 */
class PrimaryWidgetViewHolder(mainViewModel: MainViewModel, itemView: View, tileListener: TileListener) :
    WidgetPreviewViewHolder(mainViewModel, itemView, tileListener)
