package unnamed

/**
 * Told when a swipe or drag settles the tile at a position, with the swipe state.
 */
interface PositionListener {
    fun onPositionChanged(position: Int, state: Int)
}
