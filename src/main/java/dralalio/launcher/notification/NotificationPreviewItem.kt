/*
 * Wraps a SwipeItem in a list item that also carries a LauncherNotification, so the list shows a
 * collapsed notification preview in the wrapped item's place. Level changes go to both the wrapper
 * and the wrapped item. Position events go to the wrapped item unless a state-16 event cancels the
 * notification. Binding prepares the collapsed view and fills the preview view holder.
 */
package dralalio.launcher.notification

import android.view.View
import dralalio.launcher.R
import dralalio.launcher.core.MainViewModel
import unnamed.BaseListItem
import unnamed.PositionListener
import unnamed.SwipeItem
import unnamed.TileAdapter

class NotificationPreviewItem : BaseListItem, PositionListener {

    private var level: Int

    val wrapped: SwipeItem
    val notification: LauncherNotification

    /**
     * Takes id and parentId from the wrapped BaseListItem, while the SwipeItem-only constructor
     * uses -1 and 0.
     */
    constructor(mainViewModel: MainViewModel, wrappedHSI: BaseListItem, launcherNotification: LauncherNotification) :
            this(mainViewModel, wrappedHSI, launcherNotification, wrappedHSI.id, wrappedHSI.parentId)

    constructor(mainViewModel: MainViewModel, wrappedHSI: SwipeItem, launcherNotification: LauncherNotification) : this(mainViewModel, wrappedHSI, launcherNotification, -1, 0)

    constructor(mainViewModel: MainViewModel, wrappedHSI: SwipeItem, launcherNotification: LauncherNotification, id: Int, parentId: Int) : super(mainViewModel, 4, id, parentId, wrappedHSI.item) {
        this.wrapped = wrappedHSI
        this.notification = launcherNotification
        // The level starts as the wrapped item's view type and is later kept in step by setLevel.
        this.level = wrappedHSI.getViewType()

        // Wrapping another NotificationPreviewItem is rejected outright, so wrappers never nest.
        if (wrappedHSI is NotificationPreviewItem) {
            throw RuntimeException()
        } else {
            flags = flags or 1
        }
    }

    override fun setLevel(level: Int) {
        wrapped.setLevel(level)
        this.level = level
    }

    override fun onPositionChanged(position: Int, state: Int) {
        if (state == 16) {
            // For state 16, the wrapped item hears of the event only when cancel(false) returns
            // false.
            if (!notification.cancel(false)) {
                (wrapped as? PositionListener)?.onPositionChanged(position, state)
            }
        } else {
            (wrapped as? PositionListener)?.onPositionChanged(position, state)
        }
    }

    override fun onItemClick(viewHolder: TileAdapter.TileViewHolder, v: View) {
        if (v.id == R.id.expand_button) {
            // Nothing opens when the holder has no icon view.
            viewHolder.iconImageView?.apply {
                mainViewModel.subActionManager.open(item, this)
            }
        } else super.onItemClick(viewHolder, v)
    }

    override fun bindItem(viewHolder: TileAdapter.TileViewHolder) {
        super.bindItem(viewHolder)
        notification.initCollapsed()
        // The cast assumes a PreviewNotificationViewHolder, and any other holder throws
        // ClassCastException.
        notification.bindCollapsedView(item, viewHolder as TileAdapter.PreviewNotificationViewHolder)
    }

    fun handleViewHolder(viewHolder: TileAdapter.TileViewHolder) {
        val notificationViewHolder = viewHolder as TileAdapter.PreviewNotificationViewHolder
        // The holder is handed to the notification for unbinding, which pairs with the binding
        // done in bindItem.
        notification.unbind(notificationViewHolder)
    }

}
