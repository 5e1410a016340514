package dralalio.launcher.notification

/**
 * A notification shown inside a grouped tile of the expanded list.
 */
class GroupMember(val notification: LauncherNotification)
