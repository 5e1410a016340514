package unnamed

import android.view.View
import dralalio.launcher.core.MainViewModel

/**
 * Holder of a search result row (view type 22).
 */
class SearchViewHolder(mainViewModel: MainViewModel, itemView: View, tileListener: TileListener) :
    AsyncImageViewHolder(mainViewModel, itemView, tileListener)
