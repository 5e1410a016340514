package unnamed

/**
 * One row of the App table: a launchable activity of one user with its label, icon bytes and
 * ranks. The user is the profile serial number.
 */
class SavedItemInfo(
    var id: Int,
    val packageName: String,
    val className: String,
    val user: Long,
    var flags: Int,
    val versionCode: Long,
    val firstInstallTime: Long,
    val createdTime: Long,
    var lastUpdateTime: Long,
    importance: Int,
    slot: Int,
    var label: String = "",
    var normalizedLabel: String = "",
    var icon: ByteArray = ByteArray(0),
    var iconColor: Int = 0,
    var storeCategory: Int = 0,
    var usageRank: Int = 0
) {
    /** Stored in the rank column. */
    var rank = importance

    /** The slot index (0 to 18, -1 for none), stored in the categories column. */
    var categories = slot

    /**
     * Leaves out the icon bytes and times so log lines stay short; the label is quoted so an empty
     * one still shows.
     */
    override fun toString(): String = "SavedItemInfo(id=$id, $packageName/$className, user=$user, flags=$flags, label='$label')"
}
