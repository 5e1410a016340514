/*
 * Maps integer item-select action codes to string event names through one pure lookup in
 * getEventName, where several codes can share a name and any code not listed has no name.
 */
package unnamed

/*
 * Event names for item actions
 */
object DetailsEventNames {
    const val DETAILS_MU_BLACKLIST_ADD = "details_mu_bl_add"
    const val DETAILS_MU_BLACKLIST_REMOVE = "details_mu_bl_remove"
    const val DETAILS_DEFAULT_CLOCK = "details_default_clock"

    // Blacklist management
    const val DETAILS_BLACKLIST_ADD = "details_blacklist_add"
    const val DETAILS_BLACKLIST_REMOVE = "details_blacklist_remove"

    const val DETAILS_FAVORITES_ADD = "details_favorites_add"
    const val DETAILS_FAVORITES_REMOVE = "details_favorites_remove"
    const val DETAILS_UNINSTALL = "details_uninstall"
    const val DETAILS_MEDIA_EXPANDED = "details_media_expanded"
    const val DETAILS_RENAME = "details_rename"
    const val DETAILS_EDIT_ICON = "details_edit_icon"
    /**
     * Example: 14 and 15 both give DETAILS_BLACKLIST_ADD, and 5, 6 and 9 all give
     * DETAILS_FAVORITES_ADD. Codes such as 0, 8, 13 or 16 fall to else and return null, so callers
     * must handle a missing name.
     */
    fun getEventName(itemSelectAction: Int): String? {
        return when (itemSelectAction) {
            1 -> DETAILS_MU_BLACKLIST_ADD
            2 -> DETAILS_MU_BLACKLIST_REMOVE
            3 -> DETAILS_DEFAULT_CLOCK
            14, 15 -> DETAILS_BLACKLIST_ADD
            4 -> DETAILS_BLACKLIST_REMOVE
            5, 6, 9 -> DETAILS_FAVORITES_ADD
            7 -> DETAILS_FAVORITES_REMOVE
            17 -> DETAILS_UNINSTALL
            10 -> DETAILS_MEDIA_EXPANDED
            11 -> DETAILS_RENAME
            12 -> DETAILS_EDIT_ICON
            else -> null
        }
    }
}
