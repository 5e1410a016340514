/*
 * Holds one stored shortcut row: its identity (package, class, user and shortcut id), its
 * serialized launch intents and categories, current and original label and icon with their colors,
 * and flags, type, linked app ids and ranks.
 */
package unnamed

class ShortcutEntity(
    var id: Int = 0,
    val packageName: String,
    val className: String?,
    val user: Long,
    val shortcutId: String,
    val launchIntents: String,
    val categories: String,
    label: String,
    var originalLabel: String? = null,
    var normalizedLabel: String,
    var flags: Int,
    var icon: ByteArray? = null,
    var iconColor: Int,
    var originalIcon: ByteArray? = null,
    var originalIconColor: Int = 0,
    val lastChangedTimestamp: Long,
    val type: Int,
    var fallbackAppId: Int,
    var appId: Int,
    var usageRank: Int = 0,
    val originalIconResource: String?,
    val longLabel: String? = null,
    val rank: Int = 0
) {

    /**
     * label is a plain constructor parameter, redeclared here as a mutable property so it can
     * change after creation.
     */
    var label = label

    /**
     * Lists every field except the two icon byte arrays, so printing an entity never dumps image
     * bytes.
     */
    override fun toString(): String {
        return "ShortcutEntity(id=$id, packageName='$packageName', className=$className, user=$user, " +
                "shortcutId='$shortcutId', launchIntents='$launchIntents', categories='$categories', " +
                "label='$label', originalLabel='$originalLabel', normalizedLabel='$normalizedLabel', " +
                "flags=$flags, iconColor=$iconColor, originalIconColor=$originalIconColor, " +
                "lastChangedTimestamp=$lastChangedTimestamp, type=$type, fallbackAppId=$fallbackAppId, " +
                "appId=$appId, usageRank=$usageRank, originalIconResource=$originalIconResource, " +
                "longLabel=$longLabel, rank=$rank)"
    }
}
