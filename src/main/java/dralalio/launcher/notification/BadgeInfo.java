/*
 * Holds every notification currently posted for one app key and keeps them in the order set by
 * NotificationUtils.isOrderedBefore. addNotification and removeNotification change the list, and
 * each change runs updatePreview. updatePreview picks one notification as the preview and calls
 * the listener's queueRefresh only when the preview actually changes. The list takes three forms:
 * an immutable singleton after construction, an ArrayList once a second item arrives or the first
 * item comes into an empty list, and an immutable empty list after the last item goes.
 */
package dralalio.launcher.notification;

import dralalio.launcher.util.AppKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BadgeInfo {
    private AppKey key;
    /**
     * Any of the three list forms can be here, so code that changes the list must first check the
     * size or the type, as addNotification and removeNotification do.
     */
    private List<LauncherNotification> notifications;
    /**
     * Null when the list is empty or when the chosen candidate is not previewable.
     */
    private LauncherNotification preview;
    private BadgeListener listener;

    public BadgeInfo(LauncherNotification notification, AppKey key, BadgeListener listener) {
        this.key = key;
        this.listener = listener;
        // An immutable single-item list is enough until a second notification arrives, and
        // addNotification then replaces it with an ArrayList.
        notifications = Collections.singletonList(notification);
        updatePreview();
    }

    /**
     * Walks the list once and skips every notification whose non-null group key matches the item
     * just before it, so only the first item of each run of one group competes through
     * isNewerPreview. For example, with group keys [A, A, B], item 0 starts as best, item 1 is
     * skipped and item 2 is compared against item 0. An empty list gives null and a single item is
     * returned without comparison.
     */
    public static LauncherNotification pickPreview(List<LauncherNotification> notifications) {
        int size = notifications.size();
        if (size < 2) {
            return size == 0 ? null : notifications.get(0);
        }

        LauncherNotification best = notifications.get(0);

        String lastGroupKey;
        String groupKey = best.getGroupKey();

        int i = 1;
        while (true) {
            if (i < size) {
                LauncherNotification candidate = notifications.get(i);

                // lastGroupKey always follows the item directly before the candidate, skipped
                // items included, so a whole run is skipped and not only its second item.
                lastGroupKey = groupKey;
                groupKey = candidate.getGroupKey();

                if (groupKey != null && groupKey.equals(lastGroupKey)) {
                    // only the first notification of each group is considered
                    i++;
                    continue;
                }

                if (NotificationUtils.isNewerPreview(candidate, best)) {
                    best = candidate;
                }
            } else {
                break;
            }

            i++;
        }

        return best;
    }

    /**
     * Must run after every change to the list so that the preview and the home screen stay in step
     * with the notifications.
     */
    private void updatePreview() {
        LauncherNotification oldPreview = preview;

        preview = pickPreview(notifications);

        if (preview != null) {
            // The preview is dropped to null when the chosen item is not previewable; no other
            // item is tried in its place.
            if (!preview.isPreviewable()) {
                preview = null;
            }
        }

        // Handles a preview going to or from null as well, so clearing the last notification also
        // queues a refresh.
        if (!NotificationUtils.isSamePreview(preview, oldPreview)) {
            listener.queueRefresh(key);
        }
    }

    /**
     * @param notification a notification
     * @return whether the notification was not already part of the list.
     */
    public boolean addNotification(LauncherNotification notification) {
        // Lists with fewer than two items may be immutable, so they are handled here before the
        // in-place insertion below.
        if (notifications.size() < 2) {
            if (notifications.isEmpty()) {
                List<LauncherNotification> items = new ArrayList<>(5);
                items.add(notification);
                notifications = items;
                updatePreview();
                return true;
            }

            List<LauncherNotification> prevNotifications = notifications;
            // An ArrayList holding one item is already mutable and falls through to the general
            // insertion path.
            if (prevNotifications instanceof ArrayList) {
                // go to the next part
            } else {
                LauncherNotification existing = prevNotifications.get(0);
                List<LauncherNotification> newNotifications = new ArrayList<>(5);
                notifications = newNotifications;

                // An equal notification replaces the existing one and is not counted as new, so
                // the method returns false.
                if (notification.equals(existing)) {
                    newNotifications.add(notification);
                    updatePreview();
                    return false;
                }

                if (NotificationUtils.isOrderedBefore(notification, existing)) {
                    newNotifications.add(notification);
                    newNotifications.add(existing);
                } else {
                    newNotifications.add(existing);
                    newNotifications.add(notification);
                }
                updatePreview();
                return true;
            }
        }

        int size = notifications.size();
        // Removes an equal entry first, so a re-posted notification replaces its old copy and does
        // not appear twice.
        notifications.remove(notification);

        int i;
        // Inserts before the first item the new notification orders before, or at the end. For
        // example, if it orders before items 2 and 3 of [0, 1, 2, 3], it is inserted at index 2.
        for (i = 0; i < notifications.size(); i++) {
            if (NotificationUtils.isOrderedBefore(notification, notifications.get(i)))
                break;
        }
        notifications.add(i, notification);
        updatePreview();

        // The size is unchanged only when an equal entry was replaced, which gives false.
        return notifications.size() != size;
    }

    public LauncherNotification getPreview() {
        return preview;
    }

    /**
     * @return whether the notification was removed. Notifications which were not already part of
     *         the list will not be removed.
     */

    public boolean removeNotification(LauncherNotification notification) {
        boolean removed;

        // A one-item list may be an immutable singleton, where List.remove would throw, so it is
        // compared and replaced with an empty list.
        if (notifications.size() == 1) {
            removed = notification.equals(notifications.get(0));
            if (removed) {
                notifications = Collections.emptyList();
            }
        } else {
            removed = notifications.remove(notification);
        }

        if (removed) {
            updatePreview();
        }

        return removed;
    }

    public List<LauncherNotification> getNotifications() {
        return notifications;
    }

    public boolean isEmpty() {
        return notifications.isEmpty();
    }

    public void refreshNotifications() {
        // Nothing is refreshed while there is no preview or the preview was removed.
        LauncherNotification preview = this.preview;
        if (preview == null || preview.isRemoved()) {
            return;
        }

        for (LauncherNotification notification : notifications) {
            notification.refresh();
        }
    }

    public void clear() {
        if (notifications.isEmpty()) {
            return;
        }

        // Unlike removeNotification, this skips updatePreview and queues the refresh itself, and
        // only when a preview was showing.
        notifications = Collections.emptyList();

        if (preview != null) {
            listener.queueRefresh(key);
        }
        preview = null;
    }

    @Override
    public String toString() {
        return "BadgeInfo{" +
                "preview=" + preview +
                ", launcherNotificationList=" + notifications +
                '}';
    }

    /**
     * Called with the badge's app key whenever its preview changes.
     */
    public interface BadgeListener {
        void queueRefresh(AppKey key);
    }
}
