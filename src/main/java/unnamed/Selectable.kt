/*
 * Item provider that can hook a tile view holder and report enablement.
 */
package unnamed

interface Selectable : ItemProvider {
    fun addListener(holder: TileAdapter.TileViewHolder)
    val isEnabled: Boolean
}
