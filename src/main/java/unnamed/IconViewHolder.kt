/*
 * Image view holder that also looks up the badge ImageView in its item view once, when it is
 * constructed.
 */
package unnamed

import android.view.View
import android.widget.ImageView
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel

open class IconViewHolder(
    mainViewModel: MainViewModel,
    itemView: View, adapterClickListener: TileListener
) : AsyncImageViewHolder(mainViewModel, itemView, adapterClickListener) {
    val badge: ImageView = itemView.findViewById(R.id.badge)
}
