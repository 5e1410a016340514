package unnamed

/**
 * A tile that refreshes its icon part alone on a PAYLOAD_ICON rebind.
 */
interface IconUpdatable {
    /**
     * Called in place of a full bind, so only the icon views change.
     */
    fun onIconUpdate(viewHolder: TileAdapter.TileViewHolder)
}
