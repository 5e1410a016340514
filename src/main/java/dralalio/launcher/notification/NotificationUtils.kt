/*
 * Helpers for ranking notifications and choosing the one to preview, plus sets of template and
 * category names for other code to check against. isOrderedBefore sets the order, isNewerPreview
 * builds on it to pick a preview, and isSamePreview tells whether a change of preview matters.
 * appendNotificationInfo writes a readable dump of one notification and the badge state behind it.
 */
package dralalio.launcher.notification

import android.service.notification.StatusBarNotification

object NotificationUtils {
    /**
     * Class names of the Notification styles, in the form the framework stores under the
     * android.template extra.
     */
    @JvmField
    val supportedTemplates = setOf(
        "android.app.Notification\$BigTextStyle",
        "android.app.Notification\$BigPictureStyle",
        "android.app.Notification\$InboxStyle",
        "android.app.Notification\$MessagingStyle",
        "android.app.Notification\$MediaStyle",
        "android.app.Notification\$DecoratedCustomViewStyle",
        "android.app.Notification\$DecoratedMediaCustomViewStyle"
    )

    /**
     * Values of Notification.category, such as the ones for system, service, progress and
     * transport notifications.
     */
    @JvmField
    val lowPriorityCategories = setOf(
        "sys", "service", "status", "progress", "transport", "promo", "recommendation",
        "navigation", "location_sharing", "stopwatch", "workout"
    )

    // Messages before normal before silent notifications; newer before older within a type.
    @JvmStatic
    fun isOrderedBefore(notification: LauncherNotification, other: LauncherNotification): Boolean =
        if (notification.type != other.type) notification.type > other.type else notification.getWhen() > other.getWhen()

    /**
     * A previewable candidate beats a best that is not previewable; when both are previewable the
     * ordering decides, so a higher type wins, and within the same type a later when wins.
     */
    @JvmStatic
    fun isNewerPreview(candidate: LauncherNotification, best: LauncherNotification): Boolean =
        candidate.isPreviewable() && (!best.isPreviewable() || isOrderedBefore(candidate, best))

    /**
     * Two nulls count as the same and one null as different; otherwise content is compared, not
     * identity.
     */
    @JvmStatic
    fun isSamePreview(preview: LauncherNotification?, oldPreview: LauncherNotification?): Boolean =
        if (preview == null || oldPreview == null) preview === oldPreview else preview.hasSameContent(oldPreview)

    /**
     * Appends one block of "Label: value" lines ending in a blank line, so repeated calls build a
     * readable list of notifications.
     */
    @JvmStatic
    fun appendNotificationInfo(manager: NotificationDotsManager, sbn: StatusBarNotification, builder: StringBuilder, listener: NotificationListener) {
        val notification = sbn.notification
        // May be null; the Importance line then reads null.
        val ranking = manager.getRanking(listener, sbn)
        // Shown is true only when badge info exists for the notification's app and one of its
        // notifications matches this one.
        builder.append("Package: ").append(sbn.packageName)
            .append("\nKey: ").append(sbn.key)
            .append("\nPosted: ").append(sbn.postTime)
            .append("\nFlags: ").append(Integer.toHexString(notification.flags))
            .append("\nCategory: ").append(notification.category)
            .append("\nTemplate: ").append(notification.extras.getString("android.template"))
            .append("\nGroup: ").append(notification.group)
            .append("\nImportance: ").append(ranking?.importance)
            .append("\nShown: ").append(manager.getBadgeInfo(dralalio.launcher.util.AppKey(sbn))?.notifications?.any { it.matches(sbn) } == true)
            .append("\n\n")
    }
}
