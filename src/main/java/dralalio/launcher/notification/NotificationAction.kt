/*
 * Wraps either a notification action or a text-classifier remote action as one value with a title,
 * an optional icon and a PendingIntent. Instances are built only through the companion factories.
 */
package dralalio.launcher.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.app.RemoteActionCompat

class NotificationAction private constructor(
    val action: Notification.Action?,
    val title: CharSequence,
    val icon: Drawable?,
    val pendingIntent: PendingIntent?
) {
    companion object {
        /**
         * Returns null when the action has no title, and loads no icon; fromActionWithContext also
         * loads the icon.
         */
        fun fromAction(action: Notification.Action): NotificationAction? =
            action.title?.let { title ->
                NotificationAction(action, title, null, action.actionIntent)
            }

        fun fromActionWithContext(action: Notification.Action, context: Context) =
            action.run {
                title?.let { NotificationAction(this, it, getIcon()?.loadDrawable(context), actionIntent) }
            }

        /**
         * The action field stays null, and a NullPointerException while loading the icon gives a
         * null icon instead of failing.
         */
        fun fromRemoteAction(action: RemoteActionCompat, context: Context) =
            NotificationAction(
                null,
                action.title,
                try { action.icon.loadDrawable(context) } catch (e: NullPointerException) { null },
                action.actionIntent
            )
    }
}
