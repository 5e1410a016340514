/*
 * Groups launcher notifications by AppKey into BadgeInfo entries and keeps a running total across
 * all entries. add and removeNotification keep the map and the count in step, and clear resets
 * both.
 */
package dralalio.launcher.notification

import dralalio.launcher.util.AppKey
import java.util.HashMap

class NotificationMap(private val callback: BadgeInfo.BadgeListener) : HashMap<AppKey, BadgeInfo>() {
    /**
     * Goes up only when a BadgeInfo accepts a notification or a new entry is created. Goes down
     * only when an entry reports a removal.
     */
    private var count = 0

    override fun clear() {
        // Each entry is cleared before the map drops it.
        for (item in keys) { get(item)?.clear() }
        count = 0
        super.clear()
    }

    fun removeNotification(launcherNotification: LauncherNotification) {
        removeEntry(launcherNotification.appKey, launcherNotification)
    }

    private fun removeEntry(key: AppKey, notification: LauncherNotification) {
        get(key)?.also { entry ->
            if (entry.removeNotification(notification)) {
                // An entry left empty is dropped, so the map holds only entries that have
                // notifications.
                if (entry.isEmpty) {
                    remove(key)
                }
                count--
            }
        }
    }

    fun add(launcherNotification: LauncherNotification) {
        addEntry(launcherNotification.appKey, launcherNotification)
    }

    private fun addEntry(key: AppKey, notification: LauncherNotification) {
        get(key)?.also { entry ->
            if (entry.addNotification(notification)) {
                count++
            }
        } ?: run {
            put(key, BadgeInfo(notification, key, callback))
            count++
        }
    }


    fun getCount(): Int = count
}
