package unnamed

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import dralalio.launcher.util.IdGenerator

/*
 * The rows HomeItemsSection (the edit-favourites screen) is built from.
 */

/** A text row that runs one action; its label is entry [action] of R.array.home_item_actions. */
class ActionItem(mainViewModel: MainViewModel, private val action: Int) : IconItem(mainViewModel, 9, 262800L + action) {
    /**
     * The stable id 262800 + action gives each action row its own identity.
     */
    override fun bindHeader(viewHolder: TileAdapter.TileViewHolder) {
        // action indexes the string array directly, so a value past its end throws.
        viewHolder.headerTextView?.text = context.resources.getStringArray(R.array.home_item_actions)[action]
    }

    override fun onItemClick(viewHolder: TileAdapter.TileViewHolder, v: View) {
        // Actions 0, 3 and 4, and any value not listed, do nothing on click.
        when (action) {
            1 -> mainViewModel.homeState.postEvent(17)
            2 -> mainViewModel.homeState.postEvent(2)
            5 -> screenManager.switchToScreen(10)
            6 -> PrimaryWidgetPreviewScreen.openScreen(mainViewModel)
            7 -> screenManager.switchToScreen(9)
            8 -> mainViewModel.notificationManager.requestAccess()
        }
    }
}

/** An app or shortcut row of the suggestions, blocked suggestions and music sections. */
class AppItem(mainViewModel: MainViewModel, viewType: Int, itemInfo: ItemInfo, id: Long = IdGenerator.idForPackedItem(itemInfo)) :
    ItemInfoHsi(mainViewModel, viewType, itemInfo, id)
