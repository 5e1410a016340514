package unnamed

import android.view.View
import dralalio.launcher.core.MainViewModel

/**
 * Simple data item representing an action the user can take
 */
internal class ActionRowItem(mainViewModel: MainViewModel) : IconItem(mainViewModel, 21, 262789L) {

    override fun bindViewHolder(viewHolder: TileAdapter.TileViewHolder) {
        // nop
    }

    /**
     * Any tap on this row opens the primary widget preview screen.
     */
    override fun onItemClick(viewHolder: TileAdapter.TileViewHolder, v: View) {
        PrimaryWidgetPreviewScreen.openScreen(mainViewModel)
    }
}
