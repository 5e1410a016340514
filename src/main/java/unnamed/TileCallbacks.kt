package unnamed

/**
 * A positioned tile: its index among the built items.
 */
interface TileCallbacks : PositionListener {
    fun getPosition(): Int
}
