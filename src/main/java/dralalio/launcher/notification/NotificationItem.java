/*
 * Wraps one LauncherNotification as a row of the sub-action popup. Clicks, diff checks and binding
 * are passed on to that notification. The constructor gives the item type 5, and getViewType
 * always reports 5, while setNotification stores type 3 for groups and 0 otherwise through
 * setViewType. position, fixed when the row is built, serves as both the reported position and the
 * weight.
 */
package dralalio.launcher.notification;

import android.view.View;

import dralalio.launcher.core.MainViewModel;
import dralalio.launcher.util.LauncherUtils2;

import java.util.List;
import java.util.Objects;

import unnamed.IconItem;
import unnamed.Ranked;
import unnamed.SubActionManager;
import unnamed.TileAdapter;
import unnamed.TileCallbacks;

public class NotificationItem extends IconItem implements TileCallbacks, Ranked {
    private final int position;
    /**
     * Read-only items ignore clicks.
     */
    private boolean readOnly;

    protected LauncherNotification notification;
    /**
     * Cleared by buildItems when a popup shows more than one row.
     */
    private boolean showBadge = true;
    private boolean grouped = false;

    public NotificationItem(MainViewModel launcher, LauncherNotification notification,
                            int position, boolean readOnly) {
        super(launcher, 5);

        this.position = position;
        this.readOnly = readOnly;
        setNotification(notification);
    }

    /**
     * Calls groupWith on the shared notification object, so this item sees the change too. The
     * copy keeps position and readOnly, but its showBadge starts at true again.
     */
    public NotificationItem copyGrouped(List<GroupMember> items) {
        notification.groupWith(items);
        NotificationItem copy = new NotificationItem(getMainViewModel(),
                notification, position, readOnly);
        copy.grouped = true;
        return copy;
    }

    @Override
    public void onPositionChanged(int oldIndex, int newIndex) {
        // Only notifications that report themselves reorderable notify the popup manager, and only
        // about the old index.
        if (!notification.isReorderable(false)) {
            return;
        }
        getMainViewModel().subActionManager.notifyItemChanged(oldIndex);
    }

    public void setNotification(LauncherNotification notification) {
        this.notification = notification;

        if (notification.isGroup()) {
            setViewType(3);
        } else {
            setViewType(0);
        }
    }

    @Override
    public void onItemClick(TileAdapter.TileViewHolder holder, View clickedView) {
        if (readOnly) {
            return;
        }

        // A click does anything only while a sub-action popup is open, and it closes the popup
        // when onContentClick returns true.
        if (notification.canOpenFrom(clickedView)) {
            SubActionManager.SubAction subAction = getMainViewModel().subActionManager.getSubAction();
            if (subAction != null) {
                if (this.notification.onContentClick(clickedView)) getMainViewModel().subActionManager.close();
            }
        }
    }

    @Override
    public boolean isContentSame(IconItem other) {
        // Callers must pass a NotificationItem, because the cast is unchecked.
        NotificationItem other2 = (NotificationItem) other;


        if (!notification.hasSameContent(other2.notification)) {
            return false;
        }

        // On SDK 29 and above, smart content is compared in place of the grouped flag.
        if (LauncherUtils2.sdkAtLeast29) {
            return notification.hasSameSmartContent(other2.notification);
        }

        return grouped == other2.grouped;
    }

    @Override
    public boolean isSameItem(IconItem other) {
        if (this == other) {
            return true;
        } else {
            if (!(other instanceof NotificationItem)) {
                return false;
            }

            NotificationItem other1 = ((NotificationItem) other);
            // Identity for the list diff comes from the notification key, so a re-posted
            // notification with the same key counts as the same row.
            return this.notification.hasSameKey(other1.notification);
        }
    }

    @Override
    protected void bindItem(TileAdapter.TileViewHolder holder) {
        // bindItem needs the expanded notification holder, which is why getViewType always reports
        // type 5.
        TileAdapter.ExpandedNotificationViewHolder vh = (TileAdapter.ExpandedNotificationViewHolder) holder;

        notification.bindBadge(vh, showBadge);
    }

    public void setShowBadge(boolean showBadge) {
        this.showBadge = showBadge;
    }

    @Override
    public int getViewType() {
        // Always reports view type 5, the expanded notification holder that bindItem needs.
        return 5;
    }

    @Override
    public int getPosition() {
        return position;
    }

    // Notifications come first in the sub-action popup, in the order they were built.
    @Override
    public int rank() {
        return 0;
    }

    @Override
    public int weight() {
        // Rows are ordered by their build position within the shared rank.
        return position;
    }

    @Override
    public int hashCode() {
        return Objects.hash(notification);
    }

    public LauncherNotification getNotification() {
        return notification;
    }
}
