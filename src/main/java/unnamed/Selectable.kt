package unnamed

/**
 * An item that takes a ViewHolder listener and reports whether it is enabled.
 */
internal interface Selectable : ItemProvider {
    fun addListener(holder: ItemAdapter.ViewHolder)
    val isEnabled: Boolean
}
